package com.jalnovia.brownie.common;

/**
 * Class to handle the interface for the Common app Level Manager
 */
public interface IBaseInterface
{
    /**
     * Neither callback carries arguments; implementers decide the meaning.
     */
    void onNextClickListener();
    void onComplete();
}
