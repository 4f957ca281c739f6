/*
 * Converts call-signalling messages between binary frames and record objects, using the serializer
 * and deserializer of the BriveTo instance held by the Jucore singleton. Each decode method opens
 * a deserializer over the given bytes and reads a common header: an int version, a long message
 * id, a byte message type and a short body length. It then reads the body fields in a fixed order
 * into a new record and closes the deserializer. Each encode method opens a serializer and writes
 * that same header through writeHeader, leaving a zero length placeholder. It then writes the
 * body, seeks back to patch the length, hex-logs some frames and returns the bytes as a Base64
 * string. Fields are matched purely by position, so read and write order must match the peer
 * exactly.
 */
package app.phone.number;

import android.util.Base64;

import app.telvivex.protocol.BaseExtraRecord;
import app.telvivex.protocol.CodeRecord;
import app.telvivex.protocol.CompactRecord;
import app.telvivex.protocol.DetailedRecord;
import app.telvivex.protocol.ExtendedRecord;
import app.telvivex.protocol.ExtendedTimedRecord;
import app.telvivex.protocol.ExtraRecord;
import app.telvivex.protocol.LabelRecord;
import app.telvivex.protocol.ListRecord;
import app.telvivex.protocol.NumberRecord;
import app.telvivex.protocol.PhoneServiceRecord;
import app.telvivex.protocol.RangeRecord;
import app.telvivex.protocol.SessionRecord;
import app.telvivex.protocol.TimedRecord;
import app.telvivex.protocol.TimingRecord;
import j.a.a.g.r0.pnsetting.bean.TelviVexSettings;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;

/**
 * Keeps no fields of its own; every method fetches the shared BriveTo instance from Jucore on each
 * call and brackets its use with a Create and Destroy pair.
 */
public class CallMessageCodec {
    /**
     * Always reads the header and command byte. The call ids, start time and state follow only
     * when the command is 6, and the two forward ids only when the version is also 2. If
     * CreateDeserializer returns false, the caller gets a record with default field values rather
     * than null.
     */
    public TimedRecord decodeCallStart(byte[] data) {
        TimedRecord record = new TimedRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        // Each Deserialize call consumes the next bytes in sequence, so reordering or dropping any
        // read shifts every later field.
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.command = briveToInst.DeserializeByte();
            if (record.command == 6) {
                record.callId = briveToInst.DeserializeLong();
                record.fromId = briveToInst.DeserializeLong();
                record.toId = briveToInst.DeserializeLong();
                record.startTime = briveToInst.DeserializeLong();
                record.callState = briveToInst.DeserializeByte();
                // A version 2 frame carries two extra ids after callState; a frame with any other
                // version ends there.
                if (record.version == 2) {
                    record.forwardFromId = briveToInst.DeserializeLong();
                    record.forwardToId = briveToInst.DeserializeLong();
                }
            }
            // Releases the deserializer opened above; it is reached only when CreateDeserializer
            // succeeded.
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads one fixed layout with no branch on the command byte. The media port is read as an
     * unsigned 16-bit value and the IP and SSRC as unsigned ints, the same kinds encodeAnswerCall
     * and encodeCallInvite write.
     */
    public ExtendedTimedRecord decodeCallStatus(byte[] data) {
        ExtendedTimedRecord record = new ExtendedTimedRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.command = briveToInst.DeserializeByte();
            record.callId = briveToInst.DeserializeLong();
            record.fromId = briveToInst.DeserializeLong();
            record.toId = briveToInst.DeserializeLong();
            record.startTime = briveToInst.DeserializeLong();
            record.callState = briveToInst.DeserializeByte();
            record.resultCode = briveToInst.DeserializeShort();
            record.peerId = briveToInst.DeserializeLong();
            record.peerType = briveToInst.DeserializeByte();
            record.sessionId = briveToInst.DeserializeLong();
            record.sessionTime = briveToInst.DeserializeLong();
            record.mediaPort = briveToInst.DeserializeUInt16();
            record.mediaIp = briveToInst.DeserializeUint();
            record.mediaSsrc = briveToInst.DeserializeUint();
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * The request id, result code, reason, call id and timestamp are always read. The number, name
     * and media details follow only when resultCode is 0, so on a non-zero result those fields
     * keep their defaults.
     */
    public NumberRecord decodeCallResponse(byte[] data) {
        NumberRecord record = new NumberRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.requestId = briveToInst.DeserializeLong();
            record.resultCode = briveToInst.DeserializeInt();
            record.reason = briveToInst.DeserializeInt();
            record.callId = briveToInst.DeserializeLong();
            record.timestamp = briveToInst.DeserializeLong();
            if (record.resultCode == 0) {
                // Each string is preceded by an int length that is read first and passed to
                // DeserializeString, so a length and its string must always be read as a pair.
                record.phoneNumberLength = briveToInst.DeserializeInt();
                record.phoneNumber = briveToInst.DeserializeString(record.phoneNumberLength);
                record.displayNameLength = briveToInst.DeserializeInt();
                record.displayName = briveToInst.DeserializeString(record.displayNameLength);
                record.countryCode = briveToInst.DeserializeInt();
                record.callerNumberLength = briveToInst.DeserializeInt();
                record.callerNumber = briveToInst.DeserializeString(record.callerNumberLength);
                record.calleeNumberLength = briveToInst.DeserializeInt();
                record.calleeNumber = briveToInst.DeserializeString(record.calleeNumberLength);
                record.numberType = briveToInst.DeserializeByte();
                record.localPort = briveToInst.DeserializeShort();
                record.remotePort = briveToInst.DeserializeShort();
                record.codec = briveToInst.DeserializeInt();
            }
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads two length-prefixed strings, name then address, followed by one type byte.
     */
    public LabelRecord decodeServerRecord(byte[] data) {
        LabelRecord record = new LabelRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.serverNameLength = briveToInst.DeserializeInt();
            record.serverName = briveToInst.DeserializeString(record.serverNameLength);
            record.serverAddressLength = briveToInst.DeserializeInt();
            record.serverAddress = briveToInst.DeserializeString(record.serverAddressLength);
            record.serverType = briveToInst.DeserializeByte();
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads a fixed body with no optional parts: session state, session id, peer id and a reason
     * byte.
     */
    public SessionRecord decodeCallState(byte[] data) {
        SessionRecord record = new SessionRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.sessionState = briveToInst.DeserializeInt();
            record.sessionId = briveToInst.DeserializeLong();
            record.peerId = briveToInst.DeserializeLong();
            record.reason = briveToInst.DeserializeByte();
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * The call id and peer id are always present. The transfer type, ids, media endpoint and codec
     * are read only when the command is 4.
     */
    public ExtraRecord decodeCallTransfer(byte[] data) {
        ExtraRecord record = new ExtraRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.command = briveToInst.DeserializeByte();
            record.callId = briveToInst.DeserializeLong();
            record.peerId = briveToInst.DeserializeLong();
            if (record.command == 4) {
                record.transferType = briveToInst.DeserializeByte();
                record.fromId = briveToInst.DeserializeLong();
                record.toId = briveToInst.DeserializeLong();
                record.mediaPort = briveToInst.DeserializeShort();
                record.mediaIp = briveToInst.DeserializeUint();
                record.mediaSsrc = briveToInst.DeserializeUint();
                record.codec = briveToInst.DeserializeShort();
            }
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Reads the same leading body fields as decodeCallResponse but stops after the timestamp, with
     * no branch on the result code.
     */
    public ListRecord decodeCallRecord(byte[] data) {
        ListRecord record = new ListRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.requestId = briveToInst.DeserializeLong();
            record.resultCode = briveToInst.DeserializeInt();
            record.reason = briveToInst.DeserializeInt();
            record.callId = briveToInst.DeserializeLong();
            record.timestamp = briveToInst.DeserializeLong();
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Fixed layout: call id, timestamp, then the local and remote ports, both read as unsigned
     * 16-bit values.
     */
    public TimingRecord decodeCallData(byte[] data) {
        TimingRecord record = new TimingRecord();
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateDeserializer(data)) {
            record.version = briveToInst.DeserializeInt();
            record.messageId = briveToInst.DeserializeLong();
            record.messageType = briveToInst.DeserializeByte();
            record.bodyLength = briveToInst.DeserializeShort();
            record.callId = briveToInst.DeserializeLong();
            record.timestamp = briveToInst.DeserializeLong();
            record.localPort = briveToInst.DeserializeUInt16();
            record.remotePort = briveToInst.DeserializeUInt16();
            briveToInst.DestroyDeserializer();
        }
        return record;
    }

    /**
     * Writes the answer body in the same order as the fields listed here, then patches the length,
     * logs the frame as hex and returns it in Base64. It returns null only when CreateSerializer
     * fails.
     */
    public String encodeAnswerCall(ExtendedRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            // lengthPos marks where the placeholder short sits. It is needed later both to compute
            // the length and to seek back to the placeholder.
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.fromId);
            briveToInst.Serialize(record.toId);
            briveToInst.Serialize(record.peerId);
            briveToInst.Serialize(record.sessionId);
            briveToInst.Serialize(record.callState);
            briveToInst.SerializeUInt16(record.mediaPort);
            briveToInst.SerializeUint(record.mediaIp);
            briveToInst.SerializeUint(record.mediaSsrc);
            briveToInst.Serialize(record.codec);
            // The length is measured from the placeholder, so it counts the 2-byte length field
            // plus the body, but not the version, id and type written before it. For example, a
            // placeholder at 13 and a write position of 60 store 47.
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            // The cast keeps only 16 bits, so a length above 32767 wraps: 40000 would be stored as
            // -25536.
            briveToInst.Serialize((short) bodyLength);
            // Taken only after the seek and overwrite, so the returned bytes hold the patched
            // length rather than the zero placeholder.
            byte[] result = briveToInst.GetSerializeResult();
            logHex(result, "SerialAnswerCallCmd");
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Writes the call id, peer id and action after the header. Unlike the answer, invite, request,
     * broadcast and end-call encoders, it does not hex-log the frame.
     */
    public String encodeCallCtrl(CompactRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.peerId);
            briveToInst.Serialize(record.action);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Writes the full invite body, with the media port sent as unsigned 16-bit and the IP and SSRC
     * as unsigned ints, then patches the length and logs the frame.
     */
    public String encodeCallInvite(DetailedRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.fromId);
            briveToInst.Serialize(record.toId);
            briveToInst.Serialize(record.peerId);
            briveToInst.Serialize(record.sessionId);
            briveToInst.Serialize(record.callType);
            briveToInst.Serialize(record.callState);
            briveToInst.Serialize(record.timestamp);
            briveToInst.Serialize(record.timeout);
            briveToInst.Serialize(record.mediaType);
            briveToInst.Serialize(record.codec);
            briveToInst.SerializeUInt16(record.mediaPort);
            briveToInst.SerializeUint(record.mediaIp);
            briveToInst.SerializeUint(record.mediaSsrc);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            logHex(result, "SerialCallInviteCmd");
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * The smallest body here: the call id and an ack code.
     */
    public String encodeCallAck(RangeRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.ackCode);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Writes the fixed request fields, then a count followed by one entry per codec description,
     * then the device and version strings. It returns null if the serializer cannot be created or
     * if the declared count disagrees with the list.
     */
    public String encodeCallRequest(PhoneServiceRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.fromId);
            briveToInst.Serialize(record.toId);
            briveToInst.Serialize(record.callType);
            briveToInst.Serialize(record.countryCode);
            briveToInst.Serialize(record.areaCode);
            briveToInst.Serialize(record.phoneNumber);
            briveToInst.Serialize(record.callerNumber);
            briveToInst.Serialize(record.callerName);
            briveToInst.Serialize(record.timestamp);
            briveToInst.Serialize(record.timeout);
            briveToInst.Serialize(record.mediaType);
            briveToInst.Serialize(record.codec);
            briveToInst.Serialize(record.mediaPort);
            briveToInst.Serialize(record.mediaIp);
            briveToInst.Serialize(record.mediaSsrc);
            briveToInst.Serialize(record.flags);
            briveToInst.Serialize(record.sessionId);
            briveToInst.Serialize(record.codeCount);
            // The count is already written when this check runs. On a mismatch the partly built
            // buffer is destroyed and null is returned, so a frame never carries a count that
            // differs from its entries.
            if (record.codeCount != record.codes.size()) {
                briveToInst.DestroySerializer();
                return null;
            }
            // Each entry is six fields in fixed order, beginning with its id as an unsigned int; a
            // reader must loop codeCount times with the same order.
            for (int i = 0; i < record.codeCount; i++) {
                CodeRecord code = record.codes.get(i);
                briveToInst.SerializeUint(code.codeId);
                briveToInst.Serialize(code.name);
                briveToInst.Serialize(code.rate);
                briveToInst.Serialize(code.channels);
                briveToInst.Serialize(code.payloadType);
                briveToInst.Serialize(code.priority);
            }
            // These trailing fields come after the variable-length list, so a reader can reach
            // them only by first walking every code entry.
            briveToInst.Serialize(record.deviceType);
            briveToInst.Serialize(record.appVersion);
            briveToInst.Serialize(record.osVersion);
            briveToInst.Serialize(record.language);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            logHex(result, "SerialCallRequestCmd");
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Serializes the settings fields, with the number's length written as an unsigned int after
     * the number itself, then logs the frame.
     */
    public String encodeBroadcast(TelviVexSettings settings, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(settings.version);
            briveToInst.Serialize(settings.phoneNumber);
            briveToInst.Serialize(settings.type);
            briveToInst.Serialize(settings.subType);
            briveToInst.SerializeUint(settings.phoneNumberLength);
            briveToInst.Serialize(settings.flags);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            logHex(result, "SerialClient2PGSBroadcast");
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Body is the target id, a length, then the text. The method does not guard against a null
     * text, and text.length() on null throws a NullPointerException.
     */
    public String encodeText(String text, long targetId, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(targetId);
            // String.length() counts UTF-16 code units, so for text outside the basic plane the
            // count exceeds the number of visible characters.
            briveToInst.Serialize(text.length());
            briveToInst.Serialize(text);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Writes the call id, peer id and reason, then patches the length and logs the frame.
     */
    public String encodeEndCall(BaseExtraRecord record, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(record.callId);
            briveToInst.Serialize(record.peerId);
            briveToInst.Serialize(record.reason);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            logHex(result, "SerialEndCallCmd");
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    // Writes the message header and returns the position of the length placeholder,
    // which callers overwrite with the real length once the body is written.
    public int writeHeader(IBriveToInstance instance, long messageId) {
        // The version and message type are the constants 1 and 1, so every frame these encoders
        // produce carries them. The decoders, by contrast, accept whatever version arrives, for
        // example the version 2 branch in decodeCallStart.
        instance.Serialize(1);
        instance.Serialize(messageId);
        instance.Serialize((byte) 1);
        // The position is captured before the placeholder is written. That is why the computed
        // body length includes the placeholder's own two bytes.
        int lengthPos = instance.SerializeTellPos();
        instance.Serialize((short) 0);
        return lengthPos;
    }

    /**
     * Body is just the two ids. For example, if the serializer advances 16 positions for them, the
     * patched length is 18, because counting starts at the placeholder.
     */
    public String encodeIdPair(long callId, long peerId, long messageId) {
        IBriveToInstance briveToInst = Jucore.getInstance().getBriveToInst();
        if (briveToInst.CreateSerializer()) {
            int lengthPos = writeHeader(briveToInst, messageId);
            briveToInst.Serialize(callId);
            briveToInst.Serialize(peerId);
            int bodyLength = briveToInst.SerializeTellPos() - lengthPos;
            briveToInst.SerializeSeek(lengthPos);
            briveToInst.Serialize((short) bodyLength);
            byte[] result = briveToInst.GetSerializeResult();
            briveToInst.DestroySerializer();
            return Base64.encodeToString(result, 10);
        }
        return null;
    }

    /**
     * Builds a string of space-separated two-digit hex values for the whole array and logs it with
     * the byte count under the given tag. An empty array logs "0 bytes: " with nothing after it.
     */
    public final void logHex(byte[] data, String tag) {
        String hex = "";
        for (int i = 0; i < data.length; i++) {
            // Masking with 255 turns a signed byte into 0 to 255, so byte -1 prints as ff instead
            // of a negative number.
            String hexString = Integer.toHexString(data[i] & 255);
            // toHexString drops leading zeros, so a single-digit result is padded: byte 10 gives
            // a, which becomes 0a.
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }
            hex = hex + " " + hexString;
        }
        // Each value is prefixed with a space, so the text after the colon starts with a space
        // before the first byte.
        Logger.logInfo(tag, data.length + " bytes: " + hex);
    }
}
