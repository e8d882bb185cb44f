/*
 * Holds one constant resource identifier, view_tree_lifecycle_owner, in an abstract holder class.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {

  public static final int view_tree_lifecycle_owner = 0x7f090242;
}
