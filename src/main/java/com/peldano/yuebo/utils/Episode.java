package com.peldano.yuebo.utils;

/**
 * One episode of the play data; DownlistActivity keeps episode titles and addresses in its own
 * lists.
 */
public class Episode {
}
