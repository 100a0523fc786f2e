/*
 * Draws text from a bitmap font loaded from a resource file. load reads the glyph size, the
 * character list and every glyph's bits into memory, stringWidth sums per-character advances, and
 * drawString aligns the text by anchor and then plots each glyph pixel by pixel. getInstance hands
 * out one shared object, and load must run before any drawing or measuring, since the width table
 * and bitmaps exist only after it.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont
{
	private static MatrixFont instance;

	private int dataSize;

	private int glyphRows;

	private int glyphCols;

	private int charCount;

	private String charset = "";

	private int asciiWidth;

	private int[] wideGlyphSize;

	private int[] bitmapData;

	private int[] glyphBuffer;

	private int glyphSize;

	public MatrixFont()
	{
		new Random();
	}

	public static MatrixFont getInstance()
	{
		if (instance == null)
		{
			instance = new MatrixFont();
		}

		return instance;
	}

	/**
	 * 加载字库数据
	 * @param filename 字库名称
	 */
	public final void load(String filename)
	{
		try
		{
			InputStream ips = this.getClass().getResourceAsStream("/" + filename + ".kdmf");
			DataInputStream dips = new DataInputStream(ips);

			// ips and dips wrap the same stream, and DataInputStream adds no buffering, so the
			// mixed single-byte reads and readChar calls consume the file strictly in order.
			glyphRows = ips.read();
			glyphCols = ips.read();
			// 字符数据的大小
			glyphSize = glyphRows * glyphCols;
			glyphBuffer = new int[glyphSize];
			
			// This is a big-endian 16-bit count: bytes 0x01 0x02 give 258 characters.
			charCount = (ips.read() << 8) + ips.read();

			// 字符串总数据的大小
			dataSize = charCount * glyphRows * glyphCols;

			for (int i = 0; i < charCount; i++)
			{
				charset += dips.readChar();
			}

			asciiWidth = ips.read();

			wideGlyphSize = new int[2];
			for (int i = 0; i < wideGlyphSize.length; i++)
			{
				wideGlyphSize[i] = ips.read();
			}

			bitmapData = new int[dataSize];
			for (int i = 0; i < dataSize; i++)
			{
				bitmapData[i] = ips.read();
			}
			
			System.out.println("load MatrixFontData Success!");

			ips.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 绘制字符
	 */
	public final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// 字符串长度
		int length = s.length();
		// 字符串占用的实际宽度
		int advance = 0;
		
		int totalWidth = stringWidth(s);
		
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= totalWidth;
		}

		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= wideGlyphSize[1];
		}

		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= totalWidth >> 1;
		}

		if ((anchor & Graphics.VCENTER) != 0 || (anchor & Graphics.BASELINE) != 0)
		{
			y -= wideGlyphSize[1] >> 1;
		}

		for (int i = 0; i < length; i++)
		{
			char c = s.charAt(i);
			int index = charset.indexOf(c);

			if (index == -1)
			{
				// A character missing from charset falls back to the last glyph in the file.
				System.arraycopy(bitmapData, (charCount - 1) * glyphSize, glyphBuffer, 0, glyphSize);
			} else
			{
				System.arraycopy(bitmapData, index * glyphSize, glyphBuffer, 0, glyphSize);
			}

			// Code points below 0x7F advance by asciiWidth and all others by the wide width,
			// matching stringWidth so that anchoring lines up with what is drawn.
			if (c < 0x007F)
			{
				drawGlyph(g, x + advance, y);
				advance += asciiWidth;
			} else
			{
				drawGlyph(g, x + advance, y);
				advance += wideGlyphSize[0];
			}
		}

	}

	/**
	 * 绘制一个字符的每一个点
	 */
	private void drawGlyph(Graphics g, int x, int y)
	{
		for (int j = 0; j < glyphRows; j++)
		{
			for (int i = 0; i < glyphCols; i++)
			{
				for (int b = 0; b < 8; b++)
				{
					// Each byte covers eight pixels, most significant bit leftmost; with glyphCols
					// 2, byte i=1 bit b=3 lands at x+11.
					if ((glyphBuffer[j * glyphCols + i] & (0x80 >> b)) == 0)
					{
						continue;
					}
					g.drawLine(x + (i << 3) + b, y + j, x + (i << 3) + b, y + j);
				}

			}
		}
	}
	
	public final int stringWidth(String s)
	{
		int length = s.length();
		int w = 0;

		char c;
		for (int i = 0; i < length; i++)
		{
			c = s.charAt(i);
			if (c < 0x007F)
			{
				w += asciiWidth;
			} else
			{
				w += wideGlyphSize[0];
			}
		}

		return w;
	}
	
	public final int getHeight()
	{
		return wideGlyphSize[1];
	}

}
