/*
 * Registers a back camera with the camera service and paces the frames a scan sees. install()
 * builds characteristics with a flash, a 4000 x 3000 active array, digital zoom, full hardware
 * level and two output sizes, and adds them as camera "0". frame() then advances the capture
 * session shadow and the preview texture shadow together, at most once every 33 ms.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device side of a scan: a back camera with a flash, reported the way a phone reports it to
 * Robolectric's camera service, and the frames the camera delivers (see the shadows of this
 * package, which play the camera's session and its preview texture).
 */
public final class PhoneCamera {
    /**
     * The format code under which each stream size is listed, used for both its configuration and
     * its minimum frame duration.
     */
    private static final int IMPLEMENTATION_DEFINED = 0x22;

    private PhoneCamera() {
    }

    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{1, 4});
        // Two output sizes, largest first; each gets a minimum frame duration of 33333333 ns,
        // about 1/30 s.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs(new int[][]{{1920, 1080}, {1280, 720}}));
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    private static StreamConfigurationMap outputs(int[][] sizes) {
        StreamConfiguration[] configurations = new StreamConfiguration[sizes.length];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            configurations[i] = new StreamConfiguration(IMPLEMENTATION_DEFINED, sizes[i][0], sizes[i][1], false);
            durations[i] = new StreamConfigurationDuration(IMPLEMENTATION_DEFINED, sizes[i][0], sizes[i][1], 33333333L);
        }
        // The constructor is found by reflection from its exact parameter types, so the eighteen
        // entries must keep this order. First come configurations, minimum durations and empty
        // stall durations, then four null triples of the same three types, then the high-speed
        // video configurations, the reprocess map and a false flag.
        ClassParameter<?>[] parameters = new ClassParameter<?>[18];
        parameters[0] = ClassParameter.from(StreamConfiguration[].class, configurations);
        parameters[1] = ClassParameter.from(StreamConfigurationDuration[].class, durations);
        parameters[2] = ClassParameter.from(StreamConfigurationDuration[].class, new StreamConfigurationDuration[0]);
        // Fills slots 3 to 14 in four groups of three, with group starting at 3, 6, 9 and 12.
        for (int group = 3; group < 15; group += 3) {
            parameters[group] = ClassParameter.from(StreamConfiguration[].class, null);
            parameters[group + 1] = ClassParameter.from(StreamConfigurationDuration[].class, null);
            parameters[group + 2] = ClassParameter.from(StreamConfigurationDuration[].class, null);
        }
        parameters[15] = ClassParameter.from(android.hardware.camera2.params.HighSpeedVideoConfiguration[].class, null);
        parameters[16] = ClassParameter.from(android.hardware.camera2.params.ReprocessFormatsMap.class, null);
        parameters[17] = ClassParameter.from(boolean.class, false);
        return ReflectionHelpers.callConstructor(StreamConfigurationMap.class, parameters);
    }

    /**
     * Time of the previous frame; it starts at 0, so the first frame never sleeps.
     */
    private static long lastFrame;

    /**
     * One frame of the camera at its 30 frames a second: a capture result for the running request,
     * then the new image.
     */
    public static void frame() {
        // Example: a frame at 1000 ms and the next call at 1010 ms give a wait of 23, so the new
        // frame comes 33 ms after the last.
        long wait = lastFrame + 33 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt during the sleep is kept on the thread, and the frame is still
                // delivered.
                Thread.currentThread().interrupt();
            }
        }
        lastFrame = System.currentTimeMillis();
        CameraSessionShadow.frame();
        PreviewTextureShadow.frame();
    }
}
