/*
 * Covers the static helpers the engine calls: file operations in eAndroidOS, and image decoding,
 * URL opening, connectivity and package-key logging in eAndroidUtils. Results come back as plain
 * ints, 1 for success or yes and 0 for failure or no. Each test launches the game first, and the
 * helpers act through it, as the intent started on the game in the URL test shows. @After destroys
 * the game.
 */
package com.ixvovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
	@After
	public void quit () { Game.quit(); }
	
	@Test
	public void fileOperationsMakeFindAndDeleteDirsAndFiles () throws Exception
	{
		File dir = new File ( Game.start().get().getFilesDir(), "saves" );
		String path = dir.getPath();
		// Each op returns 1 on success and 0 otherwise, so making the dir gives 1.
		assertEquals ( 1, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_MK_DIR ) );
		assertEquals ( 1, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_EXISTS_DIR ) );
		File file = new File ( dir, "slot1" );
		file.createNewFile();
		// A dir that still holds a file is not deleted, so the op gives 0.
		assertEquals ( 0, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_DEL_DIR ) );
		assertEquals ( 1, eAndroidOS.FileOperation ( file.getPath(), eAndroidOS.FILE_OP_DEL_FILE ) );
		// Once the file is gone, the empty dir deletes.
		assertEquals ( 1, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_DEL_DIR ) );
		assertEquals ( 0, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_EXISTS_DIR ) );
		// Deleting a file at a path that no longer exists gives 0.
		assertEquals ( 0, eAndroidOS.FileOperation ( path, eAndroidOS.FILE_OP_DEL_FILE ) );
		// An op code that matches none of the FILE_OP_ constants gives 0.
		assertEquals ( 0, eAndroidOS.FileOperation ( path, (byte) 9 ) );
	}
	
	@Test
	public void imagesDecodeToPixelsScaledOnlyWhenBothSizesArePositive () throws Exception
	{
		Game.start();
		int[] pixels = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2x2 PNG compressed losslessly, so decoding must return the same four pixels.
		Bitmap.createBitmap ( pixels, 2, 2, Bitmap.Config.ARGB_8888 ).compress ( Bitmap.CompressFormat.PNG, 100, png );
		byte[] bytes = png.toByteArray();
		
		// Width 4 with height 0 means no scaling, since both sizes must be positive, so the
		// original four pixels come back.
		assertArrayEquals ( pixels, eAndroidUtils.DecodeImage ( bytes, bytes.length, 4, 0 ) );
		// At 4 by 2, the 2x2 image is stretched to four columns, so each pixel repeats: row one
		// becomes a, a, b, b and row two becomes c, c, d, d.
		assertArrayEquals ( new int[] { 0xFFFF0000, 0xFFFF0000, 0xFF00FF00, 0xFF00FF00, 0xFF0000FF, 0xFF0000FF, 0xFFFFFFFF, 0xFFFFFFFF },
			eAndroidUtils.DecodeImage ( bytes, bytes.length, 4, 2 ) );
		// Bytes that are not an image decode to null.
		assertNull ( eAndroidUtils.DecodeImage ( new byte[] { 1, 2, 3 }, 3, 0, 0 ) );
	}
	
	@Test
	public void openURLStartsAViewIntentForTheAddress () throws Exception
	{
		eMainActivity game = Game.start().get();
		eAndroidUtils.OpenURL ( "https://example.org/news" );
		Intent started = shadowOf ( game ).getNextStartedActivity();
		// OpenURL starts an ACTION_VIEW intent with the address as its data.
		assertEquals ( Intent.ACTION_VIEW, started.getAction() );
		assertEquals ( "https://example.org/news", started.getDataString() );
	}
	
	@Test
	public void connectedOnlyWithAnActiveConnectedNetwork () throws Exception
	{
		eMainActivity game = Game.start().get();
		// The shadow's default active network counts as connected; once the active network info is
		// null, the result is 0.
		assertEquals ( 1, eAndroidUtils.ConnectedToInternet() );
		shadowOf ( game.getSystemService ( ConnectivityManager.class ) ).setActiveNetworkInfo ( null );
		assertEquals ( 0, eAndroidUtils.ConnectedToInternet() );
	}
	
	@Test
	public void packageKeyLogsTheBase64DigestOfEachSigningCertificate () throws Exception
	{
		eMainActivity game = Game.start().get();
		byte[] certificate = { 4, 8, 15, 16, 23, 42 };
		// Gives the package one signing certificate, so the expected digest can be computed here.
		shadowOf ( game.getPackageManager() ).getInternalMutablePackageInfo ( game.getPackageName() ).signatures = new Signature[] { new Signature ( certificate ) };
		
		eAndroidUtils.PrintBase64PackageKey ( game, game.getPackageName() );
		// An unknown package logs nothing, so only one line is expected.
		eAndroidUtils.PrintBase64PackageKey ( game, "com.example.unknown" );
		
		// The expected line is the Base64 text of the certificate's SHA-1 digest with DEFAULT
		// flags, which end the text with a newline.
		String digest = Base64.encodeToString ( MessageDigest.getInstance ( "SHA-1" ).digest ( certificate ), Base64.DEFAULT );
		List<String> logged = ShadowLog.getLogsForTag ( "YOURHASH KEY:" ).stream().map ( item -> item.msg ).collect ( Collectors.toList() );
		assertEquals ( List.of ( digest ), logged );
	}
}
