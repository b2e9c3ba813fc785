// Stand-in for the Easemob chat SDK: a location message body.
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {

    private final String address;

    public LocationMessageBody(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
