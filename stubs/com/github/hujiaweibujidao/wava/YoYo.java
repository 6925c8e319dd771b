/*
 * Stand-in for com.github.hujiaweibujidao.wava.YoYo (served by no registry): hands on to the
 * served com.daimajia.androidanimations:library:2.4, whose composer takes the same
 * duration(..).interpolate(..).playOn(View) calls.
 */
package com.github.hujiaweibujidao.wava;

/**
 * Starts an animation of a view.
 */
public class YoYo {

    public static com.daimajia.androidanimations.library.YoYo.AnimationComposer with(Techniques technique) {
        return com.daimajia.androidanimations.library.YoYo.with(technique.technique);
    }
}
