/*
 * Foreground service that captures the screen through a MediaProjection and records it into the
 * app's external files directory, using one of four pipelines chosen by startRecording. Three of
 * them feed a virtual display into a surface-input H.264 MediaCodec and drain its output on a
 * background thread. That thread writes either the raw encoder output, or NAL units with SPS/PPS
 * put before key frames, or an MP4 through MediaMuxer. The fourth gives the virtual display a
 * MediaRecorder surface instead. Clients bind to get the instance, call startRecording, and later
 * call stopRecording, which clears the shared recording flag, joins the drain thread and releases
 * whatever encoder, muxer, recorder, display and projection are set.
 */
package com.ellazo.manager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Surface;

import com.openvox.voxcon.R;
import com.ellazo.ui.ActivityScreenRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenRecordService extends Service {

    private static final String TAG = ScreenRecordService.class.getSimpleName();
    private int videoWidth;
    private int videoHeight;
    /**
     * Last codec-config unit seen by processNalUnit, kept so that it can be put in front of each
     * later I-frame.
     */
    private byte[] configData;


    private MediaProjection mediaProjection = null;
    MediaRecorder mediaRecorder;
    private MediaCodec videoEncoder;
    private VirtualDisplay virtualDisplay;
    private Thread recordingThread;
    /**
     * Written on the caller's thread and polled by the drain thread, so volatile makes a stop
     * visible to the loop.
     */
    private volatile boolean recording;
    private final IBinder binder = new ScreenRecordBinder();
    private ScreenRecordCallback callback;
    private Context context;

    /**
     * One BufferInfo is reused for every dequeue by whichever drain thread is running, so only one
     * drain thread may run at a time.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaMuxer muxer;

    // 获取当前时间并格式化为指定格式
    private static String formatTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss");
        return sdf.format(new Date());
    }

    /**
     * Sorts encoder output by H.264 NAL type. The config unit is stored rather than written,
     * P-frames are written as they are, and I-frames are written after a copy of the stored config
     * so that each key frame in the file carries its parameters. Other types are dropped.
     */
    private void processNalUnit(ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
        // The header byte follows the start code. If byte 2 is 1, the code is three bytes (00 00
        // 01) and the header is at index 3. Otherwise the four-byte code puts it at index 4. The
        // low five bits are nal_unit_type.
        int nalType = outputBuffer.get(outputBuffer.get(2) == 1 ? 3 : 4) & 0x1F;
        if (nalType == 7) { // SPS/PPS
            configData = new byte[info.size];
            // The absolute get calls above leave the position unchanged, so this relative bulk
            // read copies the unit from its start, start code included.
            outputBuffer.get(configData);
        } else if (nalType == 1) { // P帧
            byte[] pFrame = new byte[info.size];
            outputBuffer.get(pFrame);
            writeToFile(pFrame);
        } else if (nalType == 5) { // I帧
            byte[] iFrame = new byte[info.size];
            outputBuffer.get(iFrame);
            byte[] combined = new byte[configData.length + iFrame.length];
            System.arraycopy(configData, 0, combined, 0, configData.length);
            System.arraycopy(iFrame, 0, combined, configData.length, iFrame.length);
            writeToFile(combined);
        }
    }

    /**
     * Appends at the current file pointer. An IOException is only printed, and those bytes are not
     * written.
     */
    private void writeToFile(byte[] data) {
        try {
            outputFile.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures MediaRecorder in the order its state machine needs: source, output format, file,
     * size, rate and encoder, then prepare. The bit rate equals the pixel count, e.g. 720×1280
     * gives 921,600 bit/s. A failed prepare is only printed.
     */
    public void prepareMediaRecorder(int width, int height,String outputPath) {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(outputPath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(20);
        mediaRecorder.setVideoEncodingBitRate(width * height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the surface-input AVC encoder and the virtual display that draws into it. The encoder
     * is configured here but started only by a drain thread. The bit rate equals width × height,
     * and a key frame comes every iFrameInterval seconds.
     */
    public void prepareEncoder(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height);
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // After 1,000,000 / 15 = 66,666 µs with no new frame, the encoder repeats the last one, so
        // a still screen keeps producing output.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRate);
        MediaCodec vEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        vEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // An input surface can only be created between configure and start, so this comes before
        // any drain thread starts the encoder.
        Surface surface = vEncoder.createInputSurface();
        virtualDisplay = mediaProjection.createVirtualDisplay("-display",
                width, height, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                surface, null, null);

        videoEncoder = vEncoder;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Puts the service into the foreground at once, which screen capture through MediaProjection
     * needs. Tapping the notification opens ActivityScreenRecord with the action "stop".
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Intent intentSub = new Intent(this, ActivityScreenRecord.class);
        intentSub.setAction("stop");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentSub, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道,这里的第一个参数001和下面channelId一致
            NotificationChannel notificationChannel = new NotificationChannel("001", "myChannel",
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // If no notification manager is returned on O or later, startForeground is not called.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notification;
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationChannel.getId());
                notification = builder
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.set_about_logo)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentTitle("ScreenRecordService")
                        .setContentIntent(pendingIntent)
                        .build();
                // From Q on, the media-projection foreground type is passed so that the platform
                // lets this service use MediaProjection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(notificationId, notification);
                }
            }
        } else {
            //将服务置于启动状态
            startForeground(notificationId, new Notification());
        }

        context = this;

    }

    /**
     * Removes pending handler messages and the notification. Recording resources are released only
     * by stopRecording.
     */
    @Override
    public void onDestroy() {

        handler.removeCallbacksAndMessages(null);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The same id is used by startForeground and by cancel in onDestroy.
     */
    private int notificationId = 10627;
    /**
     * Muxer track index. It stays -1 until the encoder reports its output format in
     * startMuxerThread.
     */
    private int trackIndex = -1;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {


            }
        }
    };


    public interface ScreenRecordCallback {

    }

    /**
     * Returned by onBind so that a bound client can call startRecording and stopRecording directly
     * on this instance.
     */
    public class ScreenRecordBinder extends Binder {

        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    /**
     * Read by prepareEncoder: 15 frames per second and a key frame every 2 seconds, that is, every
     * 30 frames.
     */
    int frameRate = 15;
    int iFrameInterval = 2;

    /**
     * Target of writeToFile for types 0 and 1, opened in "rw" mode by startRecording.
     */
    private RandomAccessFile outputFile = null;

    /**
     * Stores the size and projection, then picks the pipeline by recorderType: 0 raw .264, 1
     * NAL-sorted .264, 2 MP4 through MediaMuxer, 3 MP4 through MediaRecorder. Other values record
     * nothing. Names are the time, a letter A–D and the size, e.g. 14_05_09_____A720X1280.264. A
     * null projection throws before anything is prepared.
     */
    public void startRecording(ScreenRecordCallback callback, MediaProjection mediaProjection, int videoWidth, int videoHeight,int recorderType) throws IOException {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.mediaProjection = mediaProjection;
        if (this.mediaProjection == null) {
            throw new RuntimeException("MediaProjection null");
        }
        this.callback = callback;
        switch (recorderType){
            case 0:
                prepareEncoder(videoWidth,videoHeight);

                File fileH264 = new File(context.getExternalFilesDir(null)+"/"+formatTimestamp() +"_____A"+ videoWidth + "X" + videoHeight + ".264");
                try {
                    outputFile = new RandomAccessFile(fileH264, "rw");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                startRawEncodingThread();
                break;

            case 1:
                prepareEncoder(videoWidth,videoHeight);
                File fileNAL = new File(context.getExternalFilesDir(null)+"/"+formatTimestamp() +"_____B"+ videoWidth + "X" + videoHeight + ".264");
                try {
                    outputFile = new RandomAccessFile(fileNAL, "rw");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                startNalEncodingThread();
                break;

            case 2:
                prepareEncoder(videoWidth, videoHeight);

                File file2Mpeg =new File(context.getExternalFilesDir(null)+"/"+formatTimestamp() +"_____C"+ videoWidth + "X" + videoHeight + ".mp4");
                // The muxer is created here, but it is started only from the drain thread once the
                // encoder's output format is known.
                muxer = new MediaMuxer(file2Mpeg.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                startMuxerThread();

                break;

            case 3:
                String outputPath;
                File fileMpeg = new File(context.getExternalFilesDir(null)+"/"+formatTimestamp() +"_____D"+ videoWidth + "X" + videoHeight + ".mp4");
                outputPath = fileMpeg.getPath();

                startMediaRecorder(videoWidth,videoHeight,outputPath);
                break;
        }

    }


    /**
     * Sets recording before setup. On any failure it resets the flag and releases the encoder,
     * recorder, display and projection, so a new recording then needs a new projection.
     */
    public void startMediaRecorder(int width, int height,String outputPath) {
        try {
            recording = true;
            prepareMediaRecorder(width, height,outputPath);

           // MediaRecorder's surface exists only after prepare, hence this order. The display
           // draws straight into the recorder with no MediaCodec between them.
           this.virtualDisplay = mediaProjection.createVirtualDisplay(TAG + "-display",
                    width, height, 1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mediaRecorder.getSurface(), null, null);

            mediaRecorder.start();
        } catch (Exception e) {

            e.printStackTrace();
            recording = false;
            if (videoEncoder != null) {
                videoEncoder.stop();
                videoEncoder.release();
            }
            if (mediaRecorder != null) {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.reset();
                mediaRecorder.release();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
            }
        }

    }

    /**
     * Writes each output buffer exactly as the encoder emits it, codec-config buffers included, in
     * the order received.
     */
    public void startRawEncodingThread() {
        if (videoEncoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        // Blocks a second start. The flag is set true only just before start, so the loop sees
        // true on entry.
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        Thread encodingThread = new Thread() {
            @Override
            public void run() {
                try {
                    videoEncoder.start();

                    while (recording && !Thread.interrupted()) {
                        try {

                            // A timeout of 0 polls without waiting, so the loop spins while no
                            // output is ready, and negative info codes are passed over.
                            int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            if (outputBufferIndex >= 0) {
                                ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                byte[] outData = new byte[bufferInfo.size];
                                outputBuffer.get(outData, 0, bufferInfo.size);
                                writeToFile(outData);
                                videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            // An exception inside the loop ends it without releasing anything, and
                            // cleanup is left to stopRecording. The outer catch handles failures
                            // outside the loop, such as start throwing.
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (videoEncoder != null) {
                        videoEncoder.stop();
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                }
            }
        };
        recordingThread = encodingThread;
        recording = true;
        encodingThread.start();
    }

    public void startNalEncodingThread() {
        if (videoEncoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        Thread encodingThread = new Thread() {
            @Override
            public void run() {
                try {
                    videoEncoder.start();

                    while (recording && !Thread.interrupted()) {
                        try {

                            int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            if (outputBufferIndex >= 0) {
                                ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                processNalUnit(outputBuffer, bufferInfo);
                                videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (videoEncoder != null) {
                        videoEncoder.stop();
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                }
            }
        };
        recordingThread = encodingThread;
        recording = true;
        encodingThread.start();
    }


    /**
     * Drains into the MediaMuxer. The muxer may start only after its track is added, and the track
     * needs the encoder's output format, which comes as INFO_OUTPUT_FORMAT_CHANGED before the
     * first data buffer.
     */
    public void startMuxerThread() {
        if (videoEncoder == null) {
            throw new RuntimeException("vEncoder null,请初始化视频编码器");
        }
        if (recording) {
            throw new RuntimeException("It's already started. Please stop.");
        }
        Thread encodingThread = new Thread() {
            @Override
            public void run() {
                try {
                    videoEncoder.start();

                    while (recording && !Thread.interrupted()) {

                        try {

                            int outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // 输出格式发生变化
                                MediaFormat mediaFormat = videoEncoder.getOutputFormat();
                                trackIndex = muxer.addTrack(mediaFormat);
                                muxer.start();
                            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                // 没有取到输出数据
                                try {
                                    // Unlike the other two loops, this one sleeps 10 ms on an
                                    // empty poll instead of spinning.
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else if (outputBufferIndex >= 0) {// 输出数据
                                ByteBuffer outputBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
                                // The codec config is already carried in the format given to
                                // addTrack, so config buffers get their size set to zero and are
                                // skipped instead of written as samples.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    bufferInfo.size = 0;
                                }
                                outputBuffer = bufferInfo.size != 0 ? outputBuffer : null;
                                if (outputBuffer != null) {
                                    // The muxer takes the presentation time and flags for this
                                    // sample from bufferInfo.
                                    muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);

                                }
                                videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                            }


                        } catch (Exception e) {

                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception e) {
                    recording = false;
                    if (videoEncoder != null) {
                        videoEncoder.stop();
                        videoEncoder.release();
                        muxer.stop();
                        muxer.release();
                    }
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                    }
                }
            }
        };
        recordingThread = encodingThread;
        recording = true;
        encodingThread.start();
    }

    /**
     * Clearing the flag ends the encoding loop at its next check, and its thread is waited for
     * before the encoder and muxer stop. muxer.stop() throws if the muxer never started or got no
     * samples, and MediaRecorder.stop() throws if no frames arrived. Both exceptions are ignored
     * so that release() still runs.
     */
    public void stopRecording() {
        recording = false;
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder.release();
        }
        if (muxer != null) {
            try {
                muxer.stop();
            } catch (Exception ignored) {
            }
            muxer.release();
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            try {
                mediaRecorder.stop();
            } catch (Exception ignored) {
            }

            mediaRecorder.reset();
            mediaRecorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        // The projection is stopped last, after the display that uses it. A later recording needs
        // a new MediaProjection.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }

    }

}
