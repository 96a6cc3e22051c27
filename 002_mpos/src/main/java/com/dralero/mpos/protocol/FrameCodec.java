package com.dralero.mpos.protocol;

import com.dralero.mpos.util.StringUtil;

public class FrameCodec {
    private byte[] data;

    public byte[] buildFrame(byte cmd,byte[] bytesLen,byte[] messagebody) {
        int len = 0;
        if(messagebody != null && messagebody.length>0){
            len = messagebody.length;
        }
        byte[] result = new byte[11+len];
        result[0]=(byte)0x55;
        result[1]=(byte)0xaa;
        result[2]=(byte)0x51;
        result[3]=cmd;
        result[4]=(byte)((len+2) & 0xFF);
        result[5]=(byte)(((len+2) >> 8) & 0xFF);
        result[6]=bytesLen[0];
        result[7]=bytesLen[1];
        byte checksumnum = (byte)(result[2]^result[3]^(byte)result[4]^(byte)result[5]^result[6]^result[7]);
        if(len>0){
            for (int i = 0; i <messagebody.length; i++) {
                result[i+8]=messagebody[i];
                checksumnum = (byte)(checksumnum^messagebody[i]);
            }
        }
        result[result.length-3]=checksumnum;
        result[result.length-2]=(byte)0xCC;
        result[result.length-1]=(byte)0x33;
        StringUtil.byte2HexStr(result);
        return result;
    }

    public int parseResponse(byte[] result,byte[] bytesLencommand){
        // 解析数据
        int response_len = 0;
        int bytesLenofi = 0;
        StringUtil.byte2HexStr(result);
        if (result.length == 1&&result[0]==(byte)0x55) {
            //不完整包
            return 2;
        }
        for (int i = 0; i < result.length; i++) {
            if (i + 1 >= result.length) {
                return 1;
            } else if ((byte) 0x55 == result[i]
                    && (byte) 0xAA == (byte) (result[i + 1] & 0xFF)) {
                if (i + 5 >= result.length) {
                    return 1;
                }
                response_len = ((result[i + 5] << 8) & 0xFF00)
                        | (result[i + 4] & 0xFF);
                if (i+response_len+9 > result.length) {
                    //不完整包
                    return 2;
                }
                bytesLenofi = i;
                if((result[bytesLenofi+6]&0xff)==bytesLencommand[0]
                        &&(result[bytesLenofi+7]&0xff)==bytesLencommand[1]||
                        (result[bytesLenofi+6]&0xff)==(byte)0x00
                        &&(result[bytesLenofi+7]&0xff)==(byte)0x00
                        ){
                    break;
                }else{
                    continue;
                }
            } else {
                continue;
            }
        }
        byte checksumnum = (byte) (result[bytesLenofi+2] ^ result[bytesLenofi+3] ^  result[bytesLenofi+4] ^ result[bytesLenofi+5] ^ result[bytesLenofi+6] ^ result[bytesLenofi+7]);
        if((byte)0x41==(byte)(result[bytesLenofi+2])){
            if ((byte) 0xCC == (byte) (result[bytesLenofi + 10+response_len-3] & 0xFF)
                    && (byte) 0x33 == (byte) result[bytesLenofi + 10+response_len-2]) {
                if (response_len>2){
                    byte[] readcmdData = new byte[response_len-2];
                    for (int j = 0; j < response_len-2; j++) {
                        readcmdData[j] =  result[bytesLenofi + 8 + j];
                        checksumnum = (byte) (checksumnum ^ result[bytesLenofi + 8 + j]);
                    }
                    data = readcmdData;
                }else{
                    data = null;
                }
                if (checksumnum != (byte) result[bytesLenofi + 7+response_len-1]) {
                    data = null;
                    return 1;
                }
                return 0;
            } else {
                return 1;
            }
        }else if((byte)0x45==(byte)(result[bytesLenofi+2])){
            if ((byte) 0xCC == (byte) (result[bytesLenofi + 10] & 0xFF)
                    && (byte) 0x33 == (byte) result[bytesLenofi +11]) {
                if ((byte)(checksumnum^result[bytesLenofi+8]) != (byte) result[bytesLenofi + 9]) {
                    data = null;
                    return 1;
                }else{
                    byte[] e1cmd = new byte[]{result[bytesLenofi+6],result[bytesLenofi+7],result[bytesLenofi+8]};
                    data = e1cmd;
                }
                return 1;
            } else {
                return 1;
            }
        }
        return 1;
    }
    public int parseAckResponse(byte[] result,byte[] bytesLencommand, byte returnDataLen){
        // 解析数据
        int response_len = 0;
        int bytesLenofi = 0;
        StringUtil.byte2HexStr(result);
        if (result.length == 1&&result[0]==(byte)0x55) {
            //不完整包
            return 2;
        }
        for (int i = 0; i < result.length; i++) {
            if (i + 1 >= result.length) {
                return 1;
            } else if ((byte) 0x55 == result[i]
                    && (byte) 0xAA == (byte) (result[i + 1] & 0xFF)) {
                if (i + 5 >= result.length) {
                    return 1;
                }
                response_len = ((result[i + 5] << 8) & 0xFF00)
                        | (result[i + 4] & 0xFF);
                if (i+response_len+9 > result.length) {
                    //不完整包
                    return 2;
                }
                bytesLenofi = i;
                break;
            }else{
                continue;
            }
        }
        if((byte)0x51==(byte)(result[bytesLenofi+2])) {
        }else{
            byte[] respstr = new byte[]{0,0,(byte)0xe1};
            data = respstr;
            return 1;
        }
        if((result[bytesLenofi+3]&0xff)>=returnDataLen) {
        }else{
            byte[] respstr = new byte[]{0,0,(byte)0xe3};
            data = respstr;
            return 1;
        }

        if(bytesLencommand[0]==result[bytesLenofi+6]||bytesLencommand[1] == result[bytesLenofi+7]){
        }else{
            byte[] respstr = new byte[]{0,0,(byte)0xe4};
            data = respstr;
            return 1;
        }
        byte checksumnum = (byte) (result[bytesLenofi+2] ^ result[bytesLenofi+3] ^  result[bytesLenofi+4] ^ result[bytesLenofi+5] ^ result[bytesLenofi+6] ^ result[bytesLenofi+7]);
        if ((byte) 0xCC == (byte) (result[bytesLenofi + 7+response_len] & 0xFF)
                && (byte) 0x33 == (byte) result[bytesLenofi + 8+response_len]) {
            for (int j = 0; j < response_len-2; j++) {
                checksumnum = (byte) (checksumnum ^ result[bytesLenofi + 8 + j]);
            }
            if (checksumnum != (byte) result[bytesLenofi + 7+response_len-1]) {
                byte[] respstr = new byte[]{0,0,(byte)0xe2};
                data = respstr;
                return 1;
            }
            if(response_len>2){
                byte[] readcmdData = new byte[response_len];
                for(int i=0;i<response_len;i++){
                    readcmdData[i] = result[bytesLenofi + 6 + i];
                }
                data = readcmdData;
            }
            return 0;
        } else {
            return 1;
        }
    }

    public byte[] getData() {
        return data;
    }
}
