/*
 * Replays each transcript's command lines on a new Phone under Robolectric and requires the
 * printed echo and output to equal the whole file.
 */
package com.solrivia.spino.sightreadergame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import phone.Phone;

/** Runs the lines ("> LINE") of each transcript in src/test/transcripts; they must print it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TranscriptsTest {
    private final String name;

    public TranscriptsTest(String name) { this.name = name; }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> transcripts() {
        return List.of(new File("src/test/transcripts").list());
    }

    @Test
    public void printsTheTranscript() throws Exception {
        String transcript = Files.readString(Paths.get("src/test/transcripts", name));
        // A line starting "> " keeps only its command and any other line is deleted with its
        // newline, so "> wait 1\nx\n" becomes "wait 1\n"; run then echoes each command with "> "
        // again.
        assertEquals(transcript, new Phone().run(transcript.replaceAll("(?m)^(> |.*\n)", "")));
    }
}
