package com.cynonex.Common.innererror;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One inner error code waiting to be uploaded: a time, b inner error code, c error code, d error
 * message, e customer id, f company code, g room id, h room name, i session id.
 */
public class InnerErrorCodeReportData implements Parcelable {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;

    public InnerErrorCodeReportData() {
    }

    private InnerErrorCodeReportData(Parcel in) {
        a = in.readString();
        b = in.readString();
        c = in.readString();
        d = in.readString();
        e = in.readString();
        f = in.readString();
        g = in.readString();
        h = in.readString();
        i = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        for (String s : new String[]{a, b, c, d, e, f, g, h, i}) {
            out.writeString(s);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InnerErrorCodeReportData> CREATOR = new Creator<InnerErrorCodeReportData>() {
        @Override
        public InnerErrorCodeReportData createFromParcel(Parcel in) {
            return new InnerErrorCodeReportData(in);
        }

        @Override
        public InnerErrorCodeReportData[] newArray(int size) {
            return new InnerErrorCodeReportData[size];
        }
    };
}
