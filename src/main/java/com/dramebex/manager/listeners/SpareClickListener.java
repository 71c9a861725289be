/*
 * Single callback that passes along the spare ID of a click.
 */
package com.dramebex.manager.listeners;

public interface SpareClickListener {
    public void clicked(long spareID);
}
