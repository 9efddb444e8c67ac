package com.example.blipy.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.example.blipy.BlipyTestBase;

import org.junit.Test;

public class StartScreenTest extends BlipyTestBase {

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.blipy", StartScreen.class.getName());
    }

    @Test
    public void freshInstallOpensHintsWhenSplashEnds() {
        StartScreen start = launch(StartScreen.class, launcher());
        advance(2000);
        assertEquals(HintActivity.class.getName(), startedBy(start).getComponent().getClassName());
    }
}
