package com.dralero.mpos.model;

/**
 * Passed through statEmvSwiper; nothing reads it.
 */
public class Transactioninfo {
}
