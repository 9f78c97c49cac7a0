/*
 * Callback through which a resolution row reports the tapped item.
 */
package com.gartaro.schoolcam.adapters;

import com.gartaro.schoolcam.model.ResolutionItem;

public interface OnResolutionItemClickListener {

    void onItemClick(ResolutionItem resolutionItem);
}
