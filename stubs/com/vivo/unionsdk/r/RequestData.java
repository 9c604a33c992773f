/* Stand-in for the vendor union SDK's request record (com.vivo.unionsdk.r), which no registry serves. */
package com.vivo.unionsdk.r;

public class RequestData {
    private final String name;

    public RequestData(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "RequestData{" + name + "}";
    }
}
