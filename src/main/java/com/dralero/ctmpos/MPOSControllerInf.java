package com.dralero.ctmpos;

import com.dralero.error.PosException;
import com.dralero.mpos.bluetooth.BluetoothSearchListener;
import com.dralero.mpos.bluetooth.BluetoothStateListener;

import java.io.InputStream;

/**
 * Most operations return nothing and deliver their outcome through the MPOSControllerCallback
 * passed in. query_e_cash, getMchntCD, getTermID and getPsam instead return their result directly
 * and signal failure by throwing. Discovery and connection report through the BLECommandController
 * listeners rather than MPOSControllerCallback.
 */
public interface MPOSControllerInf {

    /**
     * These three values are the states that getCMPOSState reports.
     */
    enum CMPOSControllerState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING
    }

    /**
     * 开始查找蓝牙设备
     *
     * @param logicTimeout  总搜索时间
     * @param callback      回调接口
     */
    void discovery(int logicTimeout, BluetoothSearchListener callback);

    /**
     * 链接蓝牙设备
     * @param deviceAddress     设备的MAC地址
     * @param callback          回调接口
     */
    void connect(String deviceAddress, BluetoothStateListener callback);

    /**
     * 关闭消息处理线程，或停止查找蓝牙设备
     */
    void stop();

    /**
     * 获取当前蓝牙状态
     * @return
     */
    int getState();

    /**
     * 停止查找蓝牙设备
     */
    void stopDiscovery();

    /**
     * 关闭蓝牙
     */
    void closeBluetooth();

    /**
     * <p>设备关联完全成功后调用此方法</p>
     * <p>获取MPOS设备的软硬件版本号和其他相关信息</p>
     *
     * @param callback  根据执行结果回调
     */
    void getMPOSVerion(MPOSControllerCallback callback);

    /**
     * 重置设备
     * @param callback
     */
    void reset(MPOSControllerCallback callback);

    /**
     * 获取设备时间
     *
     * @param callback
     */
    void getTime(MPOSControllerCallback callback);

    /**
     * 设置设备时间
     * @param timeFormatData    时间字符串 yyyyMMddHHmmss
     * @param callback
     */
    void setTime(byte[] timeFormatData, MPOSControllerCallback callback);

    /**
     * 更新蓝牙固件
     *
     * @param inputStream   固件inputStream
     * @param callback
     */
    void updateApp(InputStream inputStream, MPOSControllerCallback callback);

    /**
     * 注入TMK，注入后不可再注入
     *
     * @param kIndex    秘钥索引
     * @param dataHex   TMK密文(密文使用64位变形BDK加密)
     * @param callback
     */
    void disperseTMK(int kIndex, byte[] dataHex, MPOSControllerCallback callback);


    /**
     * 下载密钥
     *
     * @param kIndex      密钥索引
     * @param encryptPIN  加密后 PIN 密钥数据
     * @param encryptMAC  加密后 MAC 密钥数据
     * @param encryptDESK 加密后 TDEK 密钥数据
     * @param callback
     */
    void disperseWKey(int kIndex, byte[] encryptPIN, byte[] encryptMAC, byte[] encryptDESK, MPOSControllerCallback callback);

    /**
     * 开始刷卡
     *
     * @param cardtype  卡类型
     * @param timeout   超时时间
     * @param keyChoose 选择秘钥
     * @param callback
     */
    void startSwipe(int cardtype, int timeout, int keyChoose, int channel, String keyNumber, String amount, MPOSControllerCallback callback);

    /**
     * 输入密码
     *
     * @param inputType 1：联机输入主密钥，二次加密输出参数传PIN block值；
     *                  2：联机输入工作密钥，二次加密输出参数传PIN block值；
     *                  3：脱机输入PIN，二次加密输出参数传密文PIN；
     *                  4：脱机输入PIN，二次加密输出参数传41F78H值。
     *                  默认为1.
     * @param minPwdLen 密码最小长度(主机输入参数必须大于等于4)
     * @param maxPwdLen 密码最大长度(最大值为12)
     * @param timeout
     * @param tlvdata
     * @param callback
     */
    void startInputPIN(int inputType, int minPwdLen, int maxPwdLen, int timeout, String show_string, String tlvdata, String mesMacTmkIndex, String pan, MPOSControllerCallback callback);

    /**
     * 获取所有当前密钥信息
     * @param callback
     */
    void checkKey(int kIndex, MPOSControllerCallback callback);

    /**
     * 计算MAC
     * @param data 要计算MAC的数据
     * @param callback
     */
    void calMac(int kIndex, byte[] data, MPOSControllerCallback callback);

    /**
     * 下载CA公钥
     * @param cakey
     * @param callback
     */
    void updateCA(int hashAlg, byte[] cakey, MPOSControllerCallback callback);

    /**
     * 下载AID
     * @param aid
     * @param callback
     */
    void updateAID(int type, byte[] aid, MPOSControllerCallback callback);

    /**
     * 启动PBOC
     * @param paramDate  PBOC交易数据
     * @param callback
     */
    void startPBOC(byte[] paramDate, MPOSControllerCallback callback);

    /**
     * @param psamData 交变数据
     * @param tacData  终端行为分析返回数据
     * @param callback
     */
    void secondPBOC(byte[] psamData, byte[] tacData, MPOSControllerCallback callback);

    /**
     * 结束PBOC
     * @param callback
     */
    void endPBOC(int code, MPOSControllerCallback callback);

    /**
     * 电子现金余额查询
     * @param type 0-电子现金简单流程
     * @return
     * @throws Exception
     */
    byte[] query_e_cash(byte type) throws Exception;

    /**
     * 设置自定义数据1(可用于设置主机ID)
     * @param data
     * @param callback
     */
    void setUserDefinedDataOne(String data, MPOSControllerCallback callback);

    /**
     * 获取自定义数据1(可用于获取主机ID)
     * @param callback
     */
    void getUserDefinedDataOne(MPOSControllerCallback callback);

    /**
     * 设置自定义数据2
     * @param callback
     */
    void setUserDefinedDataTwo(String data, MPOSControllerCallback callback);

    /**
     * 获取自定义数据2
     * @param callback
     */
    void getUserDefinedDataTwo(MPOSControllerCallback callback);

    /**
     * 获取商户号
     * @return
     * @throws Exception
     */
    String getMchntCD() throws Exception, PosException;

    /**
     * 获取终端号
     * @return
     * @throws Exception
     */
    String getTermID() throws Exception, PosException;

    /**
     * 获取公钥索引
     * @return
     * @throws Exception
     */
    String getPsam() throws Exception, PosException;

    /**
     * MPOS控制层当前状态
     * @return
     */
    CMPOSControllerState getCMPOSState();

    /**
     * 终端信息展示
     * @param type1 展示方式
     * @param content1  展示内容
     * @param type2 展示方式
     * @param content2  展示内容
     * @param type3 展示方式
     * @param content3  展示内容
     * @param time 超时时间
     * @param callback
     */
    void terminalShow(int type1,String content1,int type2,String content2,int type3,String content3,int time,MPOSControllerCallback callback);

}
