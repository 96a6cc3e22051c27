/*
 * Wraps each device command as one blocking method. Most methods pack a payload and call
 * sendRequest with TimeoutLevel.SHORT, and return true or the raw reply when the result is 0. The
 * status-style methods call ReportController.sendReport and read the status from lastResponse[2].
 * Every reply and error comes from the static CorresponseUtil.lastResponse, which all instances
 * share, so a caller must read it before sending the next command. Any other result becomes a
 * PosException through toException.
 */
package com.dralero.mpos.bluetooth;

import com.dralero.mpos.command.CommandCodes;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.command.ReportController;
import com.dralero.error.PosException;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Logger;
import com.dralero.mpos.util.StringUtil;

public class DeviceCommands {
    /**
     * Each DeviceCommands has its own CorresponseUtil, but replies still come through the shared
     * static lastResponse.
     */
    private CorresponseUtil corresponseUtil = new CorresponseUtil();

    /**
     * Builds the 26-byte payload. Byte 0 is 0x07, bytes 1–3 are the first three bytes of
     * currencyType, byte 4 is 0 and byte 5 is transaction_type. Bytes 6–15 are ten 0x20 bytes, the
     * amount starts at 16 and bytes 22–25 are 00 00 00 01. The amount must be exactly 12
     * characters long; "1000" fails with code 4.
     */
    public boolean sendAmount(int timeout, int snd_Cardf, byte[] currencyType, String amount, byte[] message_close, int transaction_type) throws PosException{
        if(amount.length() != 12) {
            throw new PosException((byte) 4,"非法数据：金额长度必须为12");
        }
        //发包
        byte[] bytes = new byte[26];
        bytes[0] = (byte) 0x07;
        System.arraycopy(currencyType, 0, bytes, 1, 3);
        byte[] bit_flag = ByteUtil.intToBytes(snd_Cardf);
        int[] byte_first = ByteUtil.byteToIntBit(bit_flag[0]);
        int[] byte_secord = ByteUtil.byteToIntBit(bit_flag[1]);
        int[] byte_third = ByteUtil.byteToIntBit(bit_flag[2]);
        // 标志位会被读取，但不影响发送的数据
        if(byte_first[1] == 0){}
        if(byte_first[3] == 0){}
        if(byte_first[4] == 0){}
        if(byte_first[5] == 0){}
        if(byte_secord[0] == 0){}
        if(byte_secord[1] == 0){}
        if(byte_secord[2] == 0){}
        if(byte_secord[3] == 0){}
        if(byte_secord[4] == 0){}
        if(byte_secord[5] == 0){}
        if(byte_secord[6] == 0){}
        if(byte_secord[7] == 0){}
        if(byte_third[0] == 0){}
        if(((byte_third[0] == 1 &&byte_secord[3] == 1)||byte_secord[6] == 1) && byte_third[0] == 0){}
        if(byte_third[0] == 0){}
        bytes[4] = 0x00;
        bytes[5] = (byte) transaction_type;
        byte[] message_head = new byte[10];
        for(int i=0;i<message_head.length;i++){
            message_head[i] = 0x20;
        }
        System.arraycopy(message_head, 0, bytes, 6, message_head.length);
        byte[] temp = StringUtil.hexStringToByte(amount);
        // Bytes 16–21 leave six bytes for the converted amount before the fixed tail at 22.
        System.arraycopy(temp, 0, bytes, 16, temp.length);
        bytes[22] = 0x00;
        bytes[23] = 0x00;
        bytes[24] = 0x00;
        bytes[25] = 0x01;
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_3_4,bytes,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Returns the status byte as 0–255, or -1 when the report was not sent. The mask keeps a byte
     * such as 0xF0 at 240 instead of -16, so -1 can only mean failure.
     */
    public int queryByte(int snd_Cardf){
        ReportController controller = new ReportController(corresponseUtil);
        if(controller.sendReport(CommandCodes.CMD_3_2,snd_Cardf)){
            return CorresponseUtil.lastResponse[2] & 0xff;
        }else{
            return -1;
        }
    }

    public byte[] readData() throws PosException {
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_3_5,null,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            // Returns the shared lastResponse array itself, not a copy.
            return CorresponseUtil.lastResponse;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Only null is rejected; the TLV bytes are sent unchanged, with no length or format check.
     */
    public boolean loadTlv(byte[] tlvData) throws Exception {
        if(tlvData==null){
            throw  new PosException((byte) 4,"非法数据：tlv数据不能为空");
        }
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_5_3,tlvData,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }

    }

    /**
     * Has three outcomes: true for status 0, a PosException for any other status, and false when
     * sendReport fails.
     */
    public boolean verifyCommand(int snd_Cardf) throws Exception{
        ReportController controller = new ReportController(corresponseUtil);
        if(controller.sendReport(CommandCodes.CMD_5_4,snd_Cardf)){
            byte responseCode = CorresponseUtil.lastResponse[2];
            Logger.d(responseCode+"");
            if(responseCode == 0) {
                return true;
            } else {
                throw toException(CorresponseUtil.lastResponse);
            }
        }else{
            return false;
        }
    }

    public byte[] readInfo() throws Exception{
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_5_5,null,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return CorresponseUtil.lastResponse;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Payload layout: 8 bytes of pin_card_message, then soft_pri, min_len and max_len, the 10-byte
     * id, the 6-byte amount, pin_style at 27 and a card-length byte at 28. Card bytes start at 29,
     * so 8+20+1 counts 3+10+6+1 = 20 for the middle fields. An 8-byte card gives 37 bytes with
     * byte 28 = 8.
     */
    public boolean enterPin(byte[] pin_card_message, int soft_pri ,int min_len, int max_len, byte[] pin_m_id, byte[] pin_m_amount, byte pin_style, byte[] pin_m_card) throws Exception {
        // Requires 4 ≤ min_len ≤ max_len ≤ 12; 4 and 6 pass, 6 and 4 fail.
        if(max_len >12 ||min_len<4||max_len<min_len){
            throw new PosException((byte) 4,"非法数据：pin允许输入个数的参数有误");
        }
        if(pin_m_id.length != 10) {
            throw new PosException((byte) 4,"非法数据：交易类型长度必须为10");
        }
        if(pin_m_amount.length != 6) {
            throw new PosException((byte) 4,"非法数据：金额长度必须为6");
        }
        byte[] bytes = null;
        int offset = 0;
        if(pin_m_card == null){
            bytes = new byte[8+20+1];
            bytes[bytes.length-1] = 0x00;
        }else{
            bytes = new byte[8+20+1+pin_m_card.length];
            bytes[bytes.length-pin_m_card.length-1] = (byte)pin_m_card.length;
        }

        // pin_card_message must hold at least 8 bytes, or arraycopy throws before anything is
        // sent.
        System.arraycopy(pin_card_message, 0, bytes, offset,8);
        offset = offset + 8;
        bytes[offset] = (byte) soft_pri;
        offset = offset + 1;
        bytes[offset] = (byte) min_len;
        offset = offset + 1;
        bytes[offset] = (byte) max_len;
        offset = offset + 1;
        System.arraycopy(pin_m_id, 0, bytes, offset,pin_m_id.length);
        offset = offset + pin_m_id.length;

        System.arraycopy(pin_m_amount, 0, bytes, offset,pin_m_amount.length);
        offset = offset + pin_m_amount.length;
        bytes[offset] = pin_style;
        if(pin_m_card != null){
            bytes[offset + 1] = (byte)pin_m_card.length;
            System.arraycopy(pin_m_card, 0, bytes, offset + 2,pin_m_card.length);
        }
        // 发包
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_5, bytes, 0, CorresponseUtil.TimeoutLevel.SHORT);
        if (result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);

        }
    }

    /**
     * Same contract as queryByte: status byte 0–255, or -1 when the report was not sent.
     */
    public int waitPinResult(int snd_Cardf){
        ReportController controller = new ReportController(corresponseUtil);
        if(controller.sendReport(CommandCodes.CMD_0_2,snd_Cardf)){
            return CorresponseUtil.lastResponse[2] & 0xff;
        }else{
            return -1;
        }

    }

    public byte[] readSerial() throws Exception{
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_3,null,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return CorresponseUtil.lastResponse;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    public boolean writeData(byte[] pos_code) throws Exception {
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_2_1,pos_code,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Same three outcomes as verifyCommand, for CMD_2_2.
     */
    public boolean setConfig(int snd_Cardf) throws Exception{
        ReportController controller = new ReportController(corresponseUtil);
        if(controller.sendReport(CommandCodes.CMD_2_2,snd_Cardf)){
            byte responseCode = CorresponseUtil.lastResponse[2];
            if(responseCode == 0) {
                return true;
            } else {
                throw toException(CorresponseUtil.lastResponse);
            }
        }else{
            return false;
        }
    }

    public byte[] readConfig() throws Exception{
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_2_3,null,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return CorresponseUtil.lastResponse;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    public boolean setTlv(byte[] tlvData) throws Exception{
        if(tlvData==null){
            throw  new PosException((byte) 4,"非法数据：tlv数据不能为空");
        }
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_5_14,tlvData,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Status 0x33 returns false like a failed report, so false has two causes; any other nonzero
     * status throws.
     */
    public boolean checkCard(int snd_Cardf)throws Exception{
        ReportController controller = new ReportController(corresponseUtil);
        if(controller.sendReport(CommandCodes.CMD_5_15,snd_Cardf)){
            byte responseCode = CorresponseUtil.lastResponse[2];
            Logger.d(responseCode+"");
            if(responseCode == 0) {
                return true;
            } else if(responseCode == 0x33){
                Logger.d("AE");
                return false;
            }  else {
                throw toException(CorresponseUtil.lastResponse);
            }
        }else{
            return false;
        }
    }

    public byte[] readCardInfo() throws Exception{
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_5_16,null,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return CorresponseUtil.lastResponse;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    public boolean reset()throws Exception {
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_1, null, 0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;

        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Packs 52 bytes: the name at 0–19, the id at 20–35 and the key bytes at 36–51. Longer values
     * are cut, so a 24-byte name keeps its first 20 bytes, and short ones are followed by zeros.
     * getBytes uses the platform default charset.
     */
    public boolean writeMerchantInfo(String merchantName,String merchantid,String key) throws PosException {
        byte[] bytes = new byte[52];
        byte[] merchantNameLen = new byte[]{};
        try {
            merchantNameLen = merchantName.getBytes();
            byte[] terminalIDLen = merchantid.getBytes();
            byte[] keyLen = StringUtil.hexStr2Bytes(key);
            int offset = 0;
            // Each field is zero-padded to its width: name 20, id 16, key 16.
            System.arraycopy(merchantNameLen, 0, bytes, offset, Math.min(merchantNameLen.length, 20));
            offset += 20;
            System.arraycopy(terminalIDLen, 0, bytes, offset, Math.min(terminalIDLen.length, 16));
            offset += 16;
            System.arraycopy(keyLen, 0, bytes, offset, Math.min(keyLen.length, 16));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_14,bytes,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Puts snd_cmd in front of the data: 3 with {0xAA, 0xBB} sends {0x03, 0xAA, 0xBB}, and null
     * data sends just {0x03}.
     */
    public boolean sendCommand(int snd_cmd, byte[] snd_carde) throws Exception{
        byte[] bytes_pos_code =null;
        if(snd_carde != null) {
            bytes_pos_code = new byte[snd_carde.length + 1];
            System.arraycopy(snd_carde,0,bytes_pos_code,1,snd_carde.length);
        }else{
            bytes_pos_code = new byte[1];
        }
        bytes_pos_code[0] = (byte) snd_cmd;
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_9,bytes_pos_code,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }

    }

    public boolean setMode(int snd_cmds) throws Exception{
        byte[] bytes = new byte[1];
        // The cast keeps only the low 8 bits, so 0x105 is sent as 0x05.
        bytes[0] = (byte) snd_cmds;
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_2_4,bytes,0, CorresponseUtil.TimeoutLevel.SHORT);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);
        }
    }

    /**
     * Unlike the other commands, this one calls onCommandAck first and waits with TimeoutLevel.ONE
     * instead of SHORT.
     */
    public boolean initDevice() throws Exception{
        CorresponseUtil.onCommandAck();
        int result = corresponseUtil.sendRequest(CommandCodes.CMD_1_7,null,0, CorresponseUtil.TimeoutLevel.ONE);
        if(result == 0) {
            return true;
        } else {
            throw toException(CorresponseUtil.lastResponse);

        }
    }


    /**
     * Tests the static field, not the parameter; every caller passes that same field. A non-empty
     * reply gives code 2 with the status byte from index 2, and a null or empty reply gives code
     * 21.
     */
    private PosException toException(byte[] lastResponse) {
        if (CorresponseUtil.lastResponse != null && CorresponseUtil.lastResponse.length > 0) {
            Logger.d("MPOSException:" + HexUtil.toString(CorresponseUtil.lastResponse));
            return new PosException(2, lastResponse[2]);
        } else {
            return new PosException((byte) 21, "通讯异常");
        }
    }

}
