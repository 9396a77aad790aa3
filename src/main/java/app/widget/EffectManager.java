/*
 * Process-wide list of active effects, created on the first getInstance call. removeEffects drops
 * each effect whose target is the given Scene, walking backwards so that removals do not skip
 * elements.
 */
package app.widget;

import java.util.Vector;

import kairo.android.scene.Scene;

public final class EffectManager {

	private static EffectManager instance;
	public Vector effects;

	private EffectManager() {
		effects = new Vector();
	}

	public static EffectManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new EffectManager();
			return instance;
		}
		
	}

	public void addEffect(Effect effect) {
		effects.add(effect);
	}

	public void removeEffects(Scene target) {
		for (int i = effects.size()-1; i >=0; --i) {
			if (((Effect)effects.elementAt(i)).target == target) {
				effects.removeElementAt(i);
			}
		}
	}
}
