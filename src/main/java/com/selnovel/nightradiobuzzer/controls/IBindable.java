package com.selnovel.nightradiobuzzer.controls;

/**
 * Implementers attach their internal listeners in bind and detach them in unbind.
 */
public interface IBindable {

	/**
	 * Inner listener/event binding
	 */
	public void bind();

	/**
	 * Inner listener/event unbinding
	 */
	public void unbind();
}
