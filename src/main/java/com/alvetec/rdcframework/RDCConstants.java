/*
 * Empty public class with only a no-argument constructor; it declares no fields or constants.
 */
package com.alvetec.rdcframework;

public class RDCConstants {

  public RDCConstants() {

  }
}
