package cn.rongcloud.rtc.module.camera;

import android.graphics.Rect;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;

import java.util.Map;

/**
 * <p>camera 管理接口</p>
 */
public interface CameraManager {

    /**
     * Sentinel value, not a real camera index. Passed to startCamera, it picks the first
     * front-facing device, or else the first other one. Passed to switchCamera, no device name is
     * given, so the capturer picks the next camera. restartCamera always uses it, which keeps
     * whatever camera is already open. Any other value is looked up by index, and starting fails
     * with CAMERA_ID_NOT_AVAILABLE if no device name matches.
     */
    int DEFAULT_CAMERAID = -1;

    /**
     * <p> start the camera with IRCRTCResultDataCallback </p>
     *
     * @param cameraId      camera id, {@link #DEFAULT_CAMERAID} for the default camera
     * @param width         video width
     * @param height        video height
     * @param fps           video fps
     * @param cacheCallback This callback will be call once when the camera start success or failed.
     */
    void startCamera(int cameraId, int width, int height, int fps, IRCRTCResultDataCallback<Boolean> cacheCallback);

    /**
     * <p> start the default camera with IRCRTCResultDataCallback </p>
     *
     * @param width         video width
     * @param height        video height
     * @param fps           video fps
     * @param cacheCallback This callback will be call once when the camera start success or failed.
     */
    void startCamera(int width, int height, int fps, IRCRTCResultDataCallback<Boolean> cacheCallback);

    /**
     * 设置相机画面的旋转角度
     *
     * @param orientation 角度 {@link cn.rongcloud.rtc.base.RCRTCVideoOrientation}
     */
    void setCameraDisplayOrientation(int orientation);

    /**
     * 设置视频帧输出的图像方向
     *
     * @param frameOrientation 图像方向 {@link cn.rongcloud.rtc.base.RCRTCVideoOrientation}
     */
    void setFrameOrientation(int frameOrientation);

    /**
     * 停止相机采集
     */
    void stopCamera(IRCRTCResultCallback cb);

    /**
     * <p> restart the camera with width, height and fps </p>
     *
     * @param width  video width
     * @param height video height
     * @param fps    video fps
     */
    void restartCamera(int width, int height, int fps);

    /**
     * 设置观察者
     *
     * @param observer 观察者
     */
    void setCaptureObserver(CapturerObserver observer);

    /**
     * 预览时切换事件
     *
     * @param cameraId 摄像头操作id
     * @param handler  结果回调
     */
    void switchCamera(int cameraId, boolean stopTx, CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * 预览时切换事件
     *
     * @param handler 结果回调
     */
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * 设置相机预览曝光点
     *
     * @param x 视图坐标系与相机像素坐标系转换后的x坐标
     * @param y 视图坐标系与相机像素坐标系转换后的y坐标
     * @return true-成功/false-失败
     */
    boolean setCameraExposurePositionInPreview(float x, float y);

    /**
     * 设置相机预览对焦点
     *
     * @param x 视图坐标系与相机像素坐标系转换后的x坐标
     * @param y 视图坐标系与相机像素坐标系转换后的y坐标
     * @return true-成功/false-失败
     */
    boolean setCameraFocusPositionInPreview(float x, float y);

    /**
     * 设置相机参数，通过map结构接收参数列表
     *
     * @param params 相机参数列表
     * @return 是否执行成功
     */
    boolean setCameraParameter(Map<String, String> params);

    /**
     * 设置相机缩放因子，典型值即为放大倍数
     * @param zoomFactor 因子
     * @return 是否执行成功
     */
    boolean setCameraZoomFactor(float zoomFactor);

    /**
     * 是否是前置摄像头
     *
     * @return true-前置摄像头
     */
    boolean isFrontCamera();

    /**
     * 是否支持设置曝光点
     *
     * @return true-支持/false-不支持
     */
    boolean isCameraExposurePositionSupported();

    /**
     * 是否支持设置对焦点
     *
     * @return true-支持/false-不支持
     */
    boolean isCameraFocusSupported();

    /**
     * 是否支持手电筒模式
     * @return true-支持/false-不支持
     */
    boolean isCameraTorchSupported();

    /**
     * 是否支持相机镜调节
     * @return 是否支持
     */
    boolean isCameraZoomSupported();

    /**
     * 打开/关闭手电筒模式
     * @param enable 是否打开
     * @return 是否执行成功
     */
    boolean enableCameraTorch(boolean enable);

    /**
     * 获取相机适配后的Frame大小
     * <p>如果相机还未打开，将返回null</p>
     * @return Frame大小
     */
    Rect getAdaptedFrameSize();

    /**
     * 获取当前相机所能支持的最大缩放因子
     * @return 最大缩放因子，相机未打开时为-1
     */
    float getCameraMaxZoomFactor();

    /**
     * 相机是否已开启
     * @return camera state
     */
    boolean isCapturing();

    /**
     * 停止并释放所有相机资源。
     */
    void release();
}
