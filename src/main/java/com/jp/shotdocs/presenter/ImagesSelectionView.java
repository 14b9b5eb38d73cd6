/*
 * Callback ZipPresenter uses to hand over mail share intents and uploaded items.
 */
package com.jp.shotdocs.presenter;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public interface ImagesSelectionView {
    public void openMail(List<Intent> intents, boolean isHasMailApp,ArrayList<String> uploadItems);
}
