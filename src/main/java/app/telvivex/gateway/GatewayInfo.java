/*
 * Mutable bean whose public fields can be written directly or through the setters, and whose
 * getters return them unchanged. The ints and the long default to 0 and the strings to null until
 * a decoder sets them. flags has a setter but no getter, so it can only be read through the public
 * field.
 */
package app.telvivex.gateway;

/**
 * Plain holder filled by BriveToDecoder.decode. IncomingSmsHandler reads phoneNumber and
 * targetNumber as numeric ids, smsCount == 1 as the MMS marker, name as the encoded MMS payload,
 * and id as the value passed into the saved message.
 */
public class GatewayInfo {

    public int type;
    /**
     * IncomingSmsHandler tests only for the value 1. The default 0 and every other value take the
     * plain-text path.
     */
    public int smsCount;
    public int countryCode;
    public int providerId;
    public int areaCode;
    public int pages;
    public int priority;
    public int status;
    public int expiry;
    public int flags;
    public long id;


    /**
     * IncomingSmsHandler passes both numbers to Long.parseLong. Anything other than an optionally
     * signed decimal integer that fits in a long makes that call throw NumberFormatException
     * before anything is saved.
     */
    public String phoneNumber;
    public String targetNumber;
    /**
     * For MMS, IncomingSmsHandler.decodePayload Base64-decodes and then AES-decrypts the bytes of
     * this string to get the JSON with the big and small links.
     */
    public String name;
    public String text;
    public String label;
    public String signature;

    public String getText() {
        return text;
    }

    public int getExpiry() {
        return expiry;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }

    public int getPages() {
        return pages;
    }

    public String getSignature() {
        return signature;
    }

    public long getId() {
        return id;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }


    public int getStatus() {
        return status;
    }


    public int getSmsCount() {
        return smsCount;
    }


    public int getProviderId() {
        return providerId;
    }


    public int getAreaCode() {
        return areaCode;
    }


    public String getTargetNumber() {
        return targetNumber;
    }


    public int getType() {
        return type;
    }




    public void setStatus(int status) {
        this.status = status;
    }

    public void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExpiry(int expiry) {
        this.expiry = expiry;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * No matching getter exists; the value set here is reachable only through the public flags
     * field.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }
}
