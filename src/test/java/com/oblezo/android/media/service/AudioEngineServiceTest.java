/*
 * Tests AudioEngineService through the binder interface it returns. Before each test the adapter
 * is set up and the service is created with Robolectric, and IAudioEngineService is taken from
 * onBind. Each test calls that interface, then reads the voice engine's state directly through the
 * AcmveApi and AudioEngineAC statics. This shows the service changed the engine itself and did not
 * only keep its own copy. The service is destroyed after each test.
 */
package com.oblezo.android.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.NSParamsAC;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngineConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * AudioEngineService hosts the voice engine and serves IAudioEngineService: channels started with
 * the negotiated codec and addresses, hold, mute, volume, routes, the TOS setting and noise suppression.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioEngineServiceTest {

    private ServiceController<AudioEngineService> controller;
    private IAudioEngineService engine;

    @Before
    public void bind() {
        // The adapter is set up before the service is created.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        controller = Robolectric.buildService(AudioEngineService.class).create();
        // asInterface wraps the binder returned by onBind, so the test calls the service the way a
        // bound client would.
        engine = IAudioEngineService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    @After
    public void unbind() {
        controller.destroy();
    }

    @Test
    public void startedChannelCarriesNegotiatedCodecAndAddresses() throws Exception {
        int channel = engine.startChannel("127.0.0.2", 40000, 30000, AudioEngine.getCodecIndex("PCMU"), 0, true, 101, 20, false);
        // A negative result means no channel was started. The message shows the value that was
        // returned.
        assertTrue("channel " + channel, channel >= 0);

        AddressAC remote = new AddressAC();
        // AcmveApi calls return 0 on success and fill the object passed in.
        assertEquals(0, AcmveApi.getRemoteAddress(channel, remote));
        assertEquals("127.0.0.2", remote.getIPHost());
        assertEquals(40000, remote.getRTPPort());
        AddressAC local = new AddressAC();
        AcmveApi.getLocalAddress(channel, local);
        assertEquals(30000, local.getRTPPort());
        CodecAC codec = new CodecAC();
        assertEquals(0, AcmveApi.getSendAudioCodec(channel, codec));
        assertEquals("PCMU", codec.getCodecMIME());
        // The packet time passed to startChannel must reach the send codec unchanged.
        assertEquals(20, codec.getPtime());

        assertEquals(0, engine.stopChannel(channel));
        // the stopped channel is free again for the next call
        assertEquals(channel, engine.startChannel("127.0.0.2", 40002, 30002, AudioEngine.getCodecIndex("PCMA"), 8, false, 101, 20, false));
        engine.stopChannel(channel);
    }

    @Test
    public void holdPutsTheEngineChannelOnHoldAndBack() throws Exception {
        int channel = engine.startChannel("127.0.0.2", 40000, 30000, AudioEngine.getCodecIndex("PCMU"), 0, true, 101, 20, false);
        // Output array for the engine. It starts at -1 so that a call which writes nothing makes
        // the assertion fail.
        int[] mode = {-1};

        // Hold sets the engine mode HOLD_INACTIVE, and resume sets HOLD_SND_AND_RCV.
        assertEquals(0, engine.setHold(channel, true));
        AcmveApi.getHoldAudioChannelMode(channel, mode);
        assertEquals(EnumsAC.HoldMode.HOLD_INACTIVE.getValue(), mode[0]);

        assertEquals(0, engine.setHold(channel, false));
        AcmveApi.getHoldAudioChannelMode(channel, mode);
        assertEquals(EnumsAC.HoldMode.HOLD_SND_AND_RCV.getValue(), mode[0]);
        engine.stopChannel(channel);
    }

    @Test
    public void volumeStaysWithinTheEngineRange() throws Exception {
        // Checks that changeVolume stops at the top of the range. With a maximum of 10, for
        // example, setVolume gives 9, one step gives 10, and a second step stays at 10.
        int max = engine.getMaxVolume();
        assertTrue(max > engine.getMinVolume());
        assertEquals(0, engine.setVolume(max - 1));
        assertEquals(max - 1, engine.getVolume(0));
        engine.changeVolume(1);
        assertEquals(max, engine.getVolume(0));
        engine.changeVolume(1);
        assertEquals(max, engine.getVolume(0));
    }

    @Test
    public void audioRouteSwitchesToSpeakerAndBack() throws Exception {
        // Route 1 is the loudspeaker and route 0 is not.
        assertEquals(0, engine.setAudioRoute(1));
        assertEquals(1, engine.getCurrentAudioRoute());
        assertTrue(engine.isLoudspeaker());
        assertEquals(0, engine.setAudioRoute(0));
        assertEquals(0, engine.getCurrentAudioRoute());
        assertEquals(false, engine.isLoudspeaker());
    }

    @Test
    public void engineRouteChangeReachesTheCurrentRouteListeners() throws Exception {
        final int[] changes = {0};
        AcAudioManager.CurrentAudioRouteChanged listener = () -> changes[0]++;
        // Starting from route 0 makes the later switch to 1 a real change, so exactly one
        // notification is expected.
        engine.setAudioRoute(0);
        AcAudioManager.getInstance().create();
        AcAudioManager.getInstance().registerCurrentAudioRouteChanged(listener);
        // what AudioEngineConnection does once bound
        engine.registerAudioRouteChangeWrapperCallback(AudioEngineConnection.iAudioRouteChangedCallback);
        try {
            assertEquals(0, engine.setAudioRoute(1));
            assertEquals(AcAudioManager.AudioRoute.SPEAKER, AcAudioManager.getInstance().getCurrentAudioRoute());
            assertEquals(1, changes[0]);
        } finally {
            AcAudioManager.getInstance().unregisterCurrentAudioRouteChanged(listener);
            engine.setAudioRoute(0);
        }
    }

    @Test
    public void tosIsAppliedToTheNextChannel() throws Exception {
        // The value is set before the channel starts, so the channel's local address must carry 46
        // as its TOS.
        engine.setTOS(true, 46);
        int channel = engine.startChannel("127.0.0.2", 40000, 30000, AudioEngine.getCodecIndex("PCMU"), 0, true, 101, 20, false);
        AddressAC local = new AddressAC();
        AcmveApi.getLocalAddress(channel, local);
        assertEquals(46, local.getTos());
        engine.stopChannel(channel);
        // Switched off again so later channels in the same run are not marked.
        engine.setTOS(false, 0);
    }

    @Test
    public void savedDscpIsAppliedWhenTheServiceStarts() throws Exception {
        // The service made in setup is destroyed first. The DSCP is saved, and the service is
        // created again so it reads the value at creation. commit writes at once, so the value is
        // there before bind runs.
        controller.destroy();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("setTos_dscp", 46).commit();
        bind();
        int channel = engine.startChannel("127.0.0.2", 40000, 30000, AudioEngine.getCodecIndex("PCMU"), 0, true, 101, 20, false);
        AddressAC local = new AddressAC();
        AcmveApi.getLocalAddress(channel, local);
        assertEquals(46, local.getTos());
        engine.stopChannel(channel);
    }

    @Test
    public void noiseSuppressionReachesTheEngine() throws Exception {
        // When on, the level passed in becomes the engine's transmit noise-suppression level, read
        // back here through getTxNS.
        engine.setNSStatus(false, 2);
        assertFalse(AudioEngineAC.isTxNS());
        engine.setNSStatus(true, 4);
        assertTrue(AudioEngineAC.isTxNS());
        NSParamsAC ns = new NSParamsAC();
        AcmveApi.getTxNS(null, ns);
        assertEquals(4, ns.NsLevel);
    }
}
