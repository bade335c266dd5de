package com.talronix.pepoandroid.customview;

/**
 * layout must be assigned before run, or run throws. Clears the closing flag.
 */
class CollapsibleLayoutTask1 implements Runnable {

    CollapsibleLayout layout;

    @Override
    public void run() {
        layout.closing = false;
    }
}
