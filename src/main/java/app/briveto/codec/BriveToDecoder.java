/*
 * Turns URL-safe, unwrapped Base64 strings into GatewayInfo, SmsStatusReport and VoiceMailData
 * objects. Each decode method passes the decoded bytes to the shared native BriveTo deserializer
 * from Jucore and reads the fields in a fixed order. Every decode method follows the same
 * sequence: CreateDeserializer, then a run of typed reads, then DestroyDeserializer, which is
 * reached only when creation succeeded. If creation fails, the caller gets a freshly constructed
 * object with no fields set rather than null. toUnsignedDecimal rebuilds 64-bit identifiers from
 * two 32-bit halves for decodeDetails.
 */
package app.briveto.codec;

import android.util.Base64;

import app.chat.voicemaildata.VoiceMailData;
import app.telvivex.gateway.GatewayInfo;
import app.telvivex.gateway.SmsStatusReport;

import java.math.BigInteger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;

public class BriveToDecoder {

    public GatewayInfo decode(String content) {
        return decodeFull(content, false);
    }

    public GatewayInfo decodeFull(String content, boolean basicOnly) {
        GatewayInfo gatewayInfo = new GatewayInfo();

        // Android's Base64.decode throws IllegalArgumentException on malformed input before the
        // deserializer is touched. The flags match the URL_SAFE | NO_WRAP encoding used by
        // BriveToEncoder.
        byte[] returnData = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP);

        IBriveToInstance instance = Jucore.getInstance()
                .getBriveToInst();
        boolean mbRet = instance.CreateDeserializer(returnData);

        if (mbRet) {

            // The reads are positional: each call consumes the next value, so reordering or
            // dropping any read shifts every field after it.
            gatewayInfo.setType(instance.DeserializeInt());
            gatewayInfo.setId(instance.DeserializeLong());

            // skip one byte and the following short
            instance.DeserializeSkip(1);

            instance.DeserializeShort();
            gatewayInfo.setStatus(instance.DeserializeInt());
            // Each string read receives the int read just before it (status, area code, pages) as
            // its argument, so that int must be read and stored first.
            gatewayInfo.setPhoneNumber(instance.DeserializeString(gatewayInfo.getStatus()));
            gatewayInfo.setAreaCode(instance.DeserializeInt());
            gatewayInfo.setTargetNumber(instance.DeserializeString(gatewayInfo.getAreaCode()));

            // Only records with type 2 or higher carry the trailing block; for lower types, flags,
            // country code, SMS count, pages and name keep their defaults.
            if (gatewayInfo.getType() >= 2) {
                gatewayInfo.setFlags(instance.DeserializeByte());
                gatewayInfo.setCountryCode(instance.DeserializeByte());
                gatewayInfo.setSmsCount(instance.DeserializeInt());
                // basicOnly stops after the SMS count and leaves pages and name unread; the
                // deserializer is destroyed anyway, so the rest of the buffer is not consumed.
                if (!basicOnly) {
                    gatewayInfo.setPages(instance.DeserializeInt());
                    gatewayInfo.setName(instance.DeserializeString(gatewayInfo.getPages()));
                }
            }


            instance.DestroyDeserializer();
        }

        return gatewayInfo;
    }

    public SmsStatusReport decodeNumberInfo(String content) {
        SmsStatusReport statusReport = new SmsStatusReport();

        byte[] returnData = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP);

        IBriveToInstance instance = Jucore.getInstance()
                .getBriveToInst();
        boolean mbRet = instance.CreateDeserializer(returnData);

        if (mbRet) {
            statusReport.setRetries(instance.DeserializeInt());
            statusReport.setTimestamp(instance.DeserializeLong());
            statusReport.setCode(instance.DeserializeByte());
            statusReport.setLevel(instance.DeserializeShort());
            statusReport.setMsgId(instance.DeserializeLong());
            statusReport.setResultCode(instance.DeserializeInt());
            statusReport.setStatus(instance.DeserializeByte());

            instance.DestroyDeserializer();
        }

        return statusReport;
    }

    public VoiceMailData decodeDetails(String content) {
        VoiceMailData voiceMailData = new VoiceMailData();

        byte[] returnData = Base64.decode(content, Base64.URL_SAFE | Base64.NO_WRAP);

        IBriveToInstance instance = Jucore.getInstance()
                .getBriveToInst();
        boolean mbRet = instance.CreateDeserializer(returnData);

        if (mbRet) {
            voiceMailData.setStatus(instance.DeserializeInt());
            voiceMailData.setTimestamp(instance.DeserializeLong());
            voiceMailData.setFlag(instance.DeserializeByte());
            voiceMailData.setSequence(instance.DeserializeShort());
            voiceMailData.setMediaType(instance.DeserializeByte());
            // the second uint holds the high 32 bits
            long mId = instance.DeserializeUint();
            long pId = instance.DeserializeUint();
            // toUnsignedDecimal takes pId as the high half, so uints read as 5 then 1 (mId=5,
            // pId=1) give 1*2^32+5 = "4294967301".
            voiceMailData.setTransactionId(toUnsignedDecimal(pId, mId));
            voiceMailData.setDuration(instance.DeserializeInt());
            voiceMailData.setObjectId(instance.DeserializeString(voiceMailData.getDuration()));
            voiceMailData.setRetryCount(instance.DeserializeInt());
            voiceMailData.setFromPhoneNumber(instance.DeserializeString(voiceMailData.getRetryCount()));
            mId = instance.DeserializeUint();
            pId = instance.DeserializeUint();
            // The destination number is rebuilt the same way from the next two uints and stored as
            // a decimal string.
            voiceMailData.setToPhoneNumber(toUnsignedDecimal(pId, mId));
            voiceMailData.setSize(instance.DeserializeLong());

            instance.DestroyDeserializer();
        }

        return voiceMailData;
    }

    /**
     * Keeps only the low 32 bits of each argument and writes them big-endian into bytes 1 to 8;
     * the leading zero byte makes BigInteger read the value as non-negative. Example: (0,
     * 0xFFFFFFFF) gives "4294967295" rather than -1.
     */
    public String toUnsignedDecimal(long mostSignificant, long leastSignificant){
        byte[] bytes = new byte[9];

        bytes[0] = 0;
        bytes[1] = (byte) (mostSignificant >> 24);
        bytes[2] = (byte) (mostSignificant >> 16);
        bytes[3] = (byte) (mostSignificant >> 8);
        bytes[4] = (byte) mostSignificant;
        bytes[5] = (byte) (leastSignificant >> 24);
        bytes[6] = (byte) (leastSignificant >> 16);
        bytes[7] = (byte) (leastSignificant >> 8);
        bytes[8] = (byte) leastSignificant;

        return new BigInteger(bytes).toString();
    }
}
