package com.lanvolio.standalone.view;

/**
 * A Runnable that carries its arguments to the thread that runs it: one typed value, or several
 * values.
 */
public abstract class ArgsRunnable<T> implements Runnable
{
    public T value;
    public Object[] values;

    public ArgsRunnable(T value)
    {
        this.value = value;
    }

    public ArgsRunnable(Object... values)
    {
        this.values = values;
    }
}
