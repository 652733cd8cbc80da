/*
 * Replaces com.thaiopensource.relaxng.impl.PatternPool, which the editor's walkers expect in jing's
 * derivative-engine package and jing 20030619 does not serve. Written from its callers: a validator
 * pattern builder whose choice is public. It lives in jing's package because the builder's members
 * are package-private, so it must be loaded by the class loader that loads jing.
 */
package com.thaiopensource.relaxng.impl;

/**
 * Builds the patterns walkers derive. Patterns made by other pools and schema builders may be
 * mixed in.
 */
public class PatternPool extends ValidatorPatternBuilder {
    public PatternPool() {
        super(new SchemaPatternBuilder());
    }

    public Pattern makeChoice(Pattern p1, Pattern p2) {
        return super.makeChoice(p1, p2);
    }
}
