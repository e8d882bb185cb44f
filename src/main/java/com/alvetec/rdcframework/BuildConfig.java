package com.alvetec.rdcframework;

public final class BuildConfig {

  public BuildConfig() {

  }
}
