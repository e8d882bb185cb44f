package com.alvetec.viplibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
