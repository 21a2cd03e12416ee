package com.prinorix.network;

/**
 * Parsed results that finish their own setup after parsing and before delivery.
 */
public interface Preprocessable
{
    void preprocess();
}
