package com.dalnerel.yellowandwhitepages.ui.view;

/**
 * Package-private, so only classes in this package can implement or call it.
 */
interface TweenCallback {
        /** Called whenever a tween is started */
        public void onTweenStarted();

        /** Called every frame */
        public void onTweenValueChanged(float alpha, float slide);

        /** Called when animation is finished */
        public void onTweenFinished();
}
