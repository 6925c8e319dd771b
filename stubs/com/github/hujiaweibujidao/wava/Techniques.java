/*
 * Stand-in for com.github.hujiaweibujidao.wava.Techniques (served by no registry): each constant
 * the app uses names the same animation of the served com.daimajia.androidanimations:library:2.4.
 */
package com.github.hujiaweibujidao.wava;

/**
 * Animations that YoYo can play.
 */
public enum Techniques {
    FadeInDown(com.daimajia.androidanimations.library.Techniques.FadeInDown);

    final com.daimajia.androidanimations.library.Techniques technique;

    Techniques(com.daimajia.androidanimations.library.Techniques technique) {
        this.technique = technique;
    }
}
