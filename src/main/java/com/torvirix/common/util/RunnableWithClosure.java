/*
 * Callback that receives a typed closure object when it runs.
 */
package com.torvirix.common.util;

public interface RunnableWithClosure<T extends Closure>
{
    public void runWithClosure(T closure);
}
