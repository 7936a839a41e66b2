package com.belrilor.mdp.act;

import com.belrilor.mdp.art.CMEManager;
import com.belrilor.mdp.art.TitleManager;

/**
 * The TitleManager of ACT titles. TitleManager.getInstance loads it by name.
 */
public class ActTitleManager extends TitleManager {

	private ActCMEManager cmeManager;

	public ActTitleManager() {
	}

	/**
	 * Returns the CME manager, made on first use and told of every change of the title list.
	 */
	public synchronized CMEManager getCmeManager() {
		if (cmeManager == null) {
			cmeManager = new ActCMEManager();
			addTitleListListener(cmeManager);
		}
		return cmeManager;
	}
}
