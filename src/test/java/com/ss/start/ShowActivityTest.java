package com.ss.start;

/**
 * Runs the start command in the test suite: the start menu's window is saved and its texts shown.
 */
public class ShowActivityTest extends ShowActivity {
}
