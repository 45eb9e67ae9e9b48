package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for ExoPlayer's track selector (ExoPlayer is not served here): it keeps the tracks the player found for
 * each renderer, and the parameters the app sets (renderers turned off, the group chosen for a renderer).
 */
public class DefaultTrackSelector {

    private MappedTrackInfo mappedTrackInfo;
    private Parameters parameters = new Parameters(new HashSet<Integer>(), new HashMap<Integer, SelectionOverride>());

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mappedTrackInfo;
    }

    /** Set by the stand-in player once it knows the media's tracks. */
    public void setMappedTrackInfo(MappedTrackInfo info) {
        mappedTrackInfo = info;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    /** The tracks of each renderer. */
    public static final class MappedTrackInfo {
        private final TrackGroupArray[] groups;

        public MappedTrackInfo(TrackGroupArray... groups) {
            this.groups = groups;
        }

        public int getRendererCount() {
            return groups.length;
        }

        public TrackGroupArray getTrackGroups(int renderer) {
            return groups[renderer];
        }
    }

    /** The group (and its tracks) chosen for a renderer. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class Parameters {
        private final Set<Integer> disabled;
        private final Map<Integer, SelectionOverride> overrides;

        Parameters(Set<Integer> disabled, Map<Integer, SelectionOverride> overrides) {
            this.disabled = disabled;
            this.overrides = overrides;
        }
    }

    public static final class ParametersBuilder {
        private final Set<Integer> disabled;
        private final Map<Integer, SelectionOverride> overrides;

        ParametersBuilder(Parameters from) {
            disabled = new HashSet<>(from.disabled);
            overrides = new HashMap<>(from.overrides);
        }

        public ParametersBuilder setRendererDisabled(int renderer, boolean off) {
            if (off) disabled.add(renderer);
            else disabled.remove(renderer);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int renderer, TrackGroupArray groups, SelectionOverride override) {
            overrides.put(renderer, override);
            return this;
        }

        public Parameters build() {
            return new Parameters(disabled, overrides);
        }
    }
}
