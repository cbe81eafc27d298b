package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

// Standard paper sizes
public enum PaperSizeEnum implements Parcelable
{
	/**
	 * The codes are not contiguous; they are the values passed as paperSize and matched in
	 * PrinterDriverPCL3.start2.
	 */
	AUTO(-1),                             // Unknown continuous media.
	CUSTOM(0),                            // Custom size.
	LETTER(1),                            // Letter size paper (8 1/2 x 11 in.)
	LEGAL(5),                             // Legal size paper (8 1/2 x 14 in.)
	EXECUTIVE(7),                         // Executive size paper (7 1/4 x 10 1/2 in.)
	A4(9),                                // A4 paper (210 x 297 mm)
	A5(11),                               // A5 paper (148 x 210 mm)
	B5(13),                               // B5 paper
	ENV_10(20),                           // Envelope #10 (4 1/8 x 9 1/2 in.)
	ENV_DL(27),                           // Envelope DL (110 x 220 mm)
	ENV_C6(31),                           // Envelope C6 (114 x 162 mm)
	JAPANESE_POSTCARD(43),                // Japanese Postcard (100 x 148 mm)
	A6(70),                               // A6 paper (105 x 148 mm)
	DBL_JAPANESE_POSTCARD_ROTATED(82);    // Double Japanese Postcard Rotated (148 x 200 mm)

	private int code;

	PaperSizeEnum(int code) { this.code = code; }
	
	@SuppressLint("DefaultLocale")
	private String toTitleCase(String str)
	{
		String ret = "";
		if (str.length() == 0)
		{
			return ret;
		}
		else if (str.length() == 1)
		{
			return str.toUpperCase();
		}
        // Example: "ENV_DL" becomes "Env dl" after the underscore is replaced.
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
	}

	public int     describeContents()     { return 0; }
	public int     getCode()              { return code; }
	public String toString()              { return toTitleCase(super.toString().replace('_', ' ')); }
	
	@Override
	public void writeToParcel(Parcel out, int flags)   { out.writeInt(ordinal()); }
	
	public static final Parcelable.Creator<PaperSizeEnum> CREATOR = new Parcelable.Creator<PaperSizeEnum>()
	{
		// An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
		public PaperSizeEnum createFromParcel(Parcel source) { return  PaperSizeEnum.values()[source.readInt()]; }
		public PaperSizeEnum[] newArray(int size)            { return new PaperSizeEnum[size]; }
	};
}
