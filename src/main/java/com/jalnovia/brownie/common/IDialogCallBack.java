/*
 * Reports which of two dialog actions was chosen, using LEFT_ACTION or RIGHT_ACTION.
 */
package com.jalnovia.brownie.common;

public interface IDialogCallBack {
    public static final int LEFT_ACTION = 0;
    public static final int RIGHT_ACTION = 1;

    void triggerAction(int triggerFlag);
}
