/*
 * Stand-in for the video editing library (com.netease.cc.videoedit) that the cc_moment plug-in
 * calls: trims, joins and adds sound to MP4 files without re-encoding, through the mp4parser
 * library (org.mp4parser:muxer).
 */
package com.netease.cc.videoedit;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrimVideo {

    /**
     * Writes the part from startSec to endSec of the input to the output; the start moves back to
     * the key frame before it. 0 when written, -1 when nothing of the input lies in that range.
     */
    public int trim(String fileInput, String fileOutput, int startSec, int endSec) throws IOException {
        Movie movie = MovieCreator.build(fileInput);
        double start = startSec;
        for (Track track : movie.getTracks()) {
            long[] sync = track.getSyncSamples();
            if (sync != null && sync.length > 0) {
                double[] times = sampleTimes(track);
                double key = 0;
                for (long s : sync) {
                    if (times[(int) s - 1] <= startSec) {
                        key = Math.max(key, times[(int) s - 1]);
                    }
                }
                start = Math.min(start, key);
            }
        }
        Movie clip = new Movie();
        for (Track track : movie.getTracks()) {
            double[] times = sampleTimes(track);
            int samples = times.length - 1;
            int first = 0;
            while (first < samples && times[first] < start - 1e-6) {
                first++;
            }
            int last = first;
            while (last < samples && times[last] < endSec - 1e-6) {
                last++;
            }
            if (last > first) {
                clip.addTrack(new ClippedTrack(track, first, last));
            }
        }
        if (clip.getTracks().isEmpty()) {
            return -1;
        }
        write(clip, fileOutput);
        return 0;
    }

    /** Joins the inputs one after another: each kind of track (video, sound) that all of them have. */
    public boolean mergeVideoList(ArrayList<String> fileInputs, String fileOutput, int flag) throws IOException {
        List<Movie> movies = new ArrayList<>();
        for (String input : fileInputs) {
            movies.add(MovieCreator.build(input));
        }
        Movie merged = new Movie();
        for (Track kind : movies.get(0).getTracks()) {
            List<Track> parts = new ArrayList<>();
            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    if (track.getHandler().equals(kind.getHandler())) {
                        parts.add(track);
                        break;
                    }
                }
            }
            if (parts.size() == movies.size()) {
                merged.addTrack(new AppendTrack(parts.toArray(new Track[0])));
            }
        }
        if (merged.getTracks().isEmpty()) {
            return false;
        }
        write(merged, fileOutput);
        return true;
    }

    /**
     * The video's picture with the sound of the audio file (MP4/M4A, or raw AAC), the sound cut to
     * the video's length. 0 when written, -1 when either input lacks its track.
     */
    public int addaudio(String videoInput, String audioInput, String fileOutput) throws IOException {
        Movie out = new Movie();
        double length = 0;
        for (Track track : MovieCreator.build(videoInput).getTracks()) {
            if ("vide".equals(track.getHandler())) {
                out.addTrack(track);
                length = Math.max(length, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
            }
        }
        List<Track> sounds = new ArrayList<>();
        if (audioInput.toLowerCase().endsWith(".aac")) {
            sounds.add(new AACTrackImpl(new FileDataSourceImpl(audioInput)));
        } else {
            for (Track track : MovieCreator.build(audioInput).getTracks()) {
                if ("soun".equals(track.getHandler())) {
                    sounds.add(track);
                }
            }
        }
        if (out.getTracks().isEmpty() || sounds.isEmpty()) {
            return -1;
        }
        double[] times = sampleTimes(sounds.get(0));
        int end = 0;
        while (end < times.length && times[end] < length) {
            end++;
        }
        out.addTrack(new ClippedTrack(sounds.get(0), 0, end));
        write(out, fileOutput);
        return 0;
    }

    /** Each sample's start in seconds, and one more entry for the track's end. */
    private static double[] sampleTimes(Track track) {
        long[] durations = track.getSampleDurations();
        double scale = track.getTrackMetaData().getTimescale();
        double[] times = new double[durations.length + 1];
        long ticks = 0;
        for (int i = 0; i < durations.length; i++) {
            ticks += durations[i];
            times[i + 1] = ticks / scale;
        }
        return times;
    }

    private static void write(Movie movie, String fileOutput) throws IOException {
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(fileOutput)) {
            container.writeContainer(out.getChannel());
        }
    }
}
