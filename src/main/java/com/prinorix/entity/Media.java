package com.prinorix.entity;

/**
 * Media links of a collection or news item, in the same shape as a message's media.
 */
public class Media extends Message.Media {
}
