/*
 * JavaFX entry point that sets the output directory and the ffmpeg executable on a Recording, runs
 * its analysis with the GUI off and without deleting low-resolution files, and then exits.
 */
package com.midanix.testing;

import com.midanix.model.Recording;

import javafx.application.Application;
import javafx.stage.Stage;

public class VideoAnalyzer extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        Recording recording = new Recording();
        
        recording.setOutDir("C:\\Temp");
        recording.setProgram("C:\\Users\\user\\Downloads\\ffmpeg-20180209-e752da5-win64-static\\bin\\ffmpeg.exe");
        boolean gui = false;
        boolean deleteLowRes = false;
        recording.analyze(gui, deleteLowRes);
        // Ends the JVM straight away, so no window from start() ever appears.
        System.exit(0);
        
    }

}
