/*
 * Supplies the share sheet with two direct targets, one per push mode, both pointing at SolneVo.
 * When SolneVo.main receives shared text, the push_mode value in a target's bundle sends it to
 * SolneVoEngage instead of SolneVoSelect.
 */
package io.solnevo.app;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers two direct share targets, save and stream. Both open SolneVo with a push_mode extra, so
 * the selection screen is skipped. Both have the top score of 1.0.
 */
@TargetApi(Build.VERSION_CODES.M)
public class SolneVoChooserService extends ChooserTargetService {
    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName,
                                                   IntentFilter matchedFilter) {

        // Each target needs its own bundle so that it carries its own push_mode value.
        Bundle bundleSave = new Bundle();
        bundleSave.putString("push_mode", "save");
        Bundle bundleStream = new Bundle();
        bundleStream.putString("push_mode", "stream");

        // createRelative resolves SolneVo's class name against this app's package.
        ComponentName componentName =
                ComponentName.createRelative(this, SolneVo.class.getName());

        ChooserTarget targetSave = new ChooserTarget(getString(R.string.select_save),
                Icon.createWithResource(this, R.drawable.ic_action_save),
                1.0f,
                componentName,
                bundleSave);
        ChooserTarget targetStream = new ChooserTarget(getString(R.string.select_stream),
                Icon.createWithResource(this, R.drawable.ic_action_play),
                1.0f,
                componentName,
                bundleStream);

        // Save is listed before stream; with equal scores, list order is the only difference
        // between them.
        ArrayList<ChooserTarget> list = new ArrayList<>();
        list.add(targetSave); list.add(targetStream);
        return list;
    }
}
