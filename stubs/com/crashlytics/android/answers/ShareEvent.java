// Stand-in for the Answers share analytics event (see Answers).
package com.crashlytics.android.answers;

public class ShareEvent
{
    private String method, contentType, contentName;

    public ShareEvent putMethod(String method)
    {
        this.method = method;
        return this;
    }

    public ShareEvent putContentType(String contentType)
    {
        this.contentType = contentType;
        return this;
    }

    public ShareEvent putContentName(String contentName)
    {
        this.contentName = contentName;
        return this;
    }

    @Override
    public String toString()
    {
        return "share method=" + method + " type=" + contentType + " name=" + contentName;
    }
}
