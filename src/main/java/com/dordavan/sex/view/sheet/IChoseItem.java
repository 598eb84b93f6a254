/*
 * Callback interface whose single method receives a list of integer flags.
 */
package com.dordavan.sex.view.sheet;

import java.util.List;

public interface IChoseItem {
	public void chose(List<Integer> flag);
}
