/*
 * Shared integer codes and Bundle keys: result codes, the message codes that the handler in
 * AppStoreEntry switches on, window types and text alignment flags. The groups reuse values; for
 * example, HIT_UI_OK and HIT_UI_BlitWindow are both 0, so a number only has meaning together with
 * the place where it is read.
 */
package tv.quaritix.hitvos;

public class Constants {

	public static final int HIT_UI_OK = 0;
	public static final int HIT_UI_FAILURE = 1;
	public static final int HIT_UI_REINIT = 2;
	public static final int HIT_UI_UNINIT = 3;
	public static final int HIT_UI_INVALARG = 4;

	public static final int HIT_UI_LoadImage = 23;
	public static final int HIT_UI_SetFont = 22;
	public static final int HIT_UI_GetStringWidth = 9;

	/**
	 * These are message what codes. The handler looks up a window for every code except
	 * HIT_UI_EXIT, which carries only socketId.
	 */
	public static final int HIT_UI_BlitWindow = 0;
	public static final int HIT_UI_ClearWindow = 1;
	public static final int HIT_UI_DestroyWindow = 2;
	public static final int HIT_UI_RefreshWindow = 3;
	public static final int HIT_UI_DrawImageFromBuf = 4;
	public static final int HIT_UI_DrawImageFromFile = 5;
	public static final int HIT_UI_DrawText = 6;
	public static final int HIT_UI_ShowWindow = 7;
	public static final int HIT_UI_HideWindow = 8;
	public static final int HIT_UI_FillRect = 16;
	public static final int HIT_UI_DrawRect = 17;
	public static final int HIT_UI_DrawLine = 18;
	public static final int HIT_UI_MoveWindow = 19;
	public static final int HIT_UI_ResizeWindow = 20;
	public static final int HIT_UI_RaiseWindow = 21;
	public static final int HIT_UI_DrawImageById = 24;
	public static final int HIT_UI_EXIT = 25;
	
	public static final int HIT_UI_DrawImageFromBitmap = 32;
	public static final int HIT_UI_DrawImageFromBufFile = 33;
	public static final int HIT_UI_ProgressBar = 34;
	public static final int HIT_UI_QuitApplication=35;
	public static final int HIT_UI_QuitDelay=36;
	

	public static final int TYPE_WINDOW = 0;
	public static final int TYPE_OFFSCREEN = 1;

	// window max num 
	public static final int HIT_MAX_NUM = 512;
	
	// the default alpha translation
	public static final int HIT_UI_ALPHA_TRANS = 0x00;

	/**
	 * Alignment values are bit flags. Horizontal LEFT 0, CENTER 1 and RIGHT 2 combine with
	 * vertical TOP 4 or BOTTOM 8; for example, TOPRIGHT 6 is 4|2 and BOTTOMCENTER 9 is 8|1.
	 */
	public static final int HIT_UI_AlignMode_LEFT = 0;
	public static final int HIT_UI_AlignMode_CENTER  = 1;
	public static final int HIT_UI_AlignMode_RIGHT = 2;
	public static final int HIT_UI_AlignMode_BOTTOM  = 8;
	public static final int HIT_UI_AlignMode_TOP = 4;

	public static final int HIT_UI_AlignMode_TOPRIGHT = 6;
	public static final int HIT_UI_AlignMode_TOPCENTER  = 5;
	public static final int HIT_UI_AlignMode_BOTTOMRIGHT = 10;
	public static final int HIT_UI_AlignMode_BOTTOMCENTER  = 9;

	/**
	 * Bundle keys under which MyTypeface holders carry a typeface for DrawText and a bitmap for
	 * DrawImageFromBitmap.
	 */
	public static final String HIT_SerializeName = "hit_typeface";
	public static final String HIT_BitmapName = "hit_bitmap";


}
