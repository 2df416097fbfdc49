package com.selnovel.nightradiobuzzer;

import static org.junit.Assert.assertEquals;

import com.selnovel.nightradiobuzzer.utils.NetUtils;

import org.junit.Test;

import java.util.Collections;

/**
 * Runs on the plain JUnit runner, without Android shadows, and checks that NetUtils.getStreams
 * reads the pls, m3u and asx lists served by StreamServer and returns exactly the one stream URL
 * each list names.
 */
public class StreamListTest {

    @Test
    public void plsM3uAndAsxListsResolveToTheirStream() throws Exception {
        try (StreamServer server = new StreamServer()) {
            for (String list : new String[]{"/radio.pls", "/radio.m3u", "/radio.asx"}) {
                assertEquals(list, Collections.singletonList(server.url("/stream.mp3")), NetUtils.getStreams(server.url(list)));
            }
        }
    }
}
