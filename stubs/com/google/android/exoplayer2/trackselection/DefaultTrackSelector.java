// Stand-in for ExoPlayer 2's DefaultTrackSelector: the stand-in player reads no tracks, so it only holds
// the parameters set on it (the largest video size, the renderers switched off).
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class DefaultTrackSelector extends TrackSelector {
    public static final class Parameters {
        public final int maxVideoWidth;
        public final int maxVideoHeight;
        private final Set<Integer> disabledRenderers;

        private Parameters(int maxVideoWidth, int maxVideoHeight, Set<Integer> disabledRenderers) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            this.disabledRenderers = new HashSet<>(disabledRenderers);
        }

        public boolean getRendererDisabled(int rendererIndex) { return disabledRenderers.contains(rendererIndex); }
    }

    public static final class ParametersBuilder {
        private int maxVideoWidth;
        private int maxVideoHeight;
        private final Set<Integer> disabledRenderers;

        private ParametersBuilder(Parameters parameters) {
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
            disabledRenderers = new HashSet<>(parameters.disabledRenderers);
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public ParametersBuilder clearVideoSizeConstraints() { return setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE); }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) disabledRenderers.add(rendererIndex);
            else disabledRenderers.remove(rendererIndex);
            return this;
        }
    }

    private Parameters parameters = new Parameters(Integer.MAX_VALUE, Integer.MAX_VALUE, new HashSet<>());

    /**
     * The context is ignored, so the defaults carry no viewport or caption preferences, unlike the
     * ExoPlayer selector, which takes them from the device.
     */
    public DefaultTrackSelector(Context context) { }

    public Parameters getParameters() { return parameters; }

    public ParametersBuilder buildUponParameters() { return new ParametersBuilder(parameters); }

    /**
     * Only the stored parameters change, whereas the ExoPlayer selector also invalidates its
     * selection so that playing media picks its tracks again.
     */
    public void setParameters(ParametersBuilder builder) {
        parameters = new Parameters(builder.maxVideoWidth, builder.maxVideoHeight, builder.disabledRenderers);
    }
}
