package com.elnovik.model;

/**
 * One entry of the "infeeds" list, filled by Gson. No field of it is read yet.
 */
public class InFeed {
}
