/*
 * Interprets a compiled event script one command at a time. loadScript reads /event/ms<id>.bin
 * into memory, and initScript jumps to an entry point through the offset table at its start. Each
 * step reads one opcode and its operands into shared fields, and dispatch acts on those fields
 * through the Battle canvas or Battle's static methods, so every dispatch must follow the step
 * that filled them. The static flags commandDone and running report progress: opcode 1 clears
 * running, and some opcodes mark themselves done at once while the others leave commandDone false.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 脚本执行器
 */
public final class ScriptRunner
{
  /**
   * 是否开始
   */
  private boolean started = false;

  /**
   * 执行脚本数据
   */
  private byte[] script;

  /**
   * int数值
   */
  private int paramA;

  /**
   * int数值
   */
  private int paramB;

  /**
   * 当前执行的命令
   */
  private int command;

  /**
   * 字符串参数
   */
  private String textA;

  /**
   * 字符串参数
   */
  private String textB;

  /**
   * 参数1
   */
  private byte byteA;

  /**
   * 参数2
   */
  private byte byteB;

  /**
   * 参数3
   */
  private byte byteC;

  /**
   * 是否运行中
   */
  public static boolean running;

  /**
   * 当前命令是否已完成（下一帧读取下一条命令）
   */
  public static boolean commandDone;
  
  private Battle canvas;
  
  public ScriptRunner(Battle context)
  {
    this.canvas = context;
  }

  /**
   * 脚本读取位置
   */
  private int position;

  /**
   * 加载脚本
   * @param scriptId 脚本ID
   */
  public final void loadScript(int scriptId)
  {  
	System.out.println("id:" + scriptId);

    // Scripts are read up to 65536 bytes; reading stops once read returns -1 at end of stream or 0
    // when the buffer is full, and the copy below trims the data to the bytes actually read.
    byte[] buffer = new byte[65536];
    int size = 0;

    try
    {
      // 读取脚本数据
      InputStream is = getClass().getResourceAsStream("/event/ms" + scriptId + ".bin");
      int read;
      while ((read = is.read(buffer, size, buffer.length - size)) > 0)
      {
        size += read;
      }
      is.close();
    }
    catch (IOException e)
    {
      // On an I/O error, the bytes read so far are still installed as the script.
      e.printStackTrace();
    }

    // apply this script
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(buffer, 0, size);
    script = baos.toByteArray();

    // reset bytecode array index
    initScript((byte)0);
  }

  /**
   * 读取下一条脚本命令及其参数
   */
  public final void step()
  {
    commandDone = false;

    // Operands follow the opcode in a fixed order for each opcode, and step must read exactly that
    // many bytes or every later command is misaligned.
    command = readByte();
    
    // 用于调试命令
    System.out.println("command:" + command);
    
    switch (command)
    {
      // Opcodes 0 and 1 complete during step itself; opcode 1 also ends the run and drops the
      // string operands.
      case 0:
      {
        byteA = readByte();
        commandDone = true;
        break;
      }

      case 1:
      {
        textA = null;
        textB = null;
        System.gc();
        
        System.out.println("脚本运行完毕!");
        
        commandDone = true;
        running = false;
        break;
      }

      case 2:
      {
        byteA = readByte();
        byteB = readByte();
        paramA = readInt();
        paramB = readInt();
        break;
      }

      case 3:
      {
        byteA = readByte();
        paramA = readInt();
        byteB = readByte();
        byteC = readByte();
        textA = readString();
        textB = readString();
        break;
      }

      // Opcode 4, like 10 and 11, reads operands that dispatch does not use; reading them keeps
      // position on the next opcode.
      case 4:
      {
        byteA = readByte();
        break;
      }

      case 5:
      {
        textA = readString();
        break;
      }

      case 6:
      {
        paramA = readInt();
        break;
      }

      case 7:
      {
        paramA = readInt();
        paramB = readInt();
        byteA = readByte();
        break;
      }

      case 8:
      {
        byteA = readByte();
        break;
      }

      case 9:
      {
        byteA = readByte();
        byteB = readByte();
        paramA = readInt();
        paramB = readInt();
        byteC = readByte();
        break;
      }

      case 10:
      {
        byteA = readByte();
        paramA = readInt();
        paramB = readInt();
        byteB = readByte();
        break;
      }

      case 11:
      {
        textA = readString();
        break;
      }

      case 12:
      {
        break;
      }

      case 13:
      {
        paramA = readInt();
        paramB = readInt();
        break;
      }

      case 14:
      {
        byteA = readByte();
        byteB = readByte();
        break;
      }

      case 15:
      {
        paramA = readInt();
        byteA = readByte();
        break;
      }

      case 16:
      {
        byteA = readByte();
        paramA = readInt();
        paramB = readInt();
        byteB = readByte();
        break;
      }

      case 17:
      {
        byteA = readByte();
        break;
      }

      case 18:
      {
        paramA = readInt();
        byteA = readByte();
        break;
      }

      case 19:
      {
        byteA = readByte();
        break;
      }

      case 20:
      {
        byteA = readByte();
        break;
      }

      case 21:
      {
        paramA = readInt();
        paramB = readInt();
        break;
      }

      case 22:
      {
        byteA = readByte();
        byteB = readByte();
        break;
      }

      case 23:
      {
        byteA = readByte();
        break;
      }

      case 24:
      {
        byteA = readByte();
        break;
      }

      case 25:
      {
        break;
      }

      case 26:
      {
        byteA = readByte();
        break;
      }

      case 27:
      {
        byteA = readByte();
        byteB = readByte();
        break;
      }

      case 28:
      {
        byteA = readByte();
        byteB = readByte();
        paramA = readInt();
        paramB = readInt();
        break;
      }

      case 29:
      {
        paramA = readInt();
        byteA = readByte();
        break;
      }
    }
  }

  /**
   * 初始化脚本读取位置
   */
  public final void initScript(byte id)
  {
    System.out.println("initScript:" + id);
    position = 0;

    // The script begins with a table of 2-byte little-endian offsets, one per entry id, and each
    // offset counts from the end of its table slot, so id 1 with offset 10 starts at byte 2 + 2 +
    // 10 = 14.
    skip(id * 2);

    int offset = (int)readShort();

    skip(offset);
  }

  /**
   * 执行当前命令
   */
  public final void dispatch()
  {
    // Acts on the opcode and operands left by the last step; opcodes 0, 1, 4, 10 and 11, and any
    // unlisted value, have no effect here.
    switch (command)
    {
      case 2:
      {
        canvas.addRoleAt(byteA, byteB, paramA, paramB);
        break;
      }

      case 3:
      {
        canvas.showDialog(byteA, byteB, textA, textB);
        break;
      }

      case 4:
      {
        break;
      }

      case 5:
      {
        canvas.showText(textA);
        break;
      }

      case 6:
      {
        canvas.startWait(paramA);
        break;
      }

      case 7:
      {
        canvas.followCamera(paramA, paramB, byteA);
        break;
      }

      case 8:
      {
        canvas.levelUp(byteA);
        break;
      }

      case 9:
      {
        Battle.moveRole(byteA, byteB, paramA, paramB, byteC);
        break;
      }

      case 10:
      case 11:
      {
        break;
      }

      case 12:
      {
        Battle.resetToStart();
        break;
      }

      case 13:
      {
        Battle.scrollMap(paramA, paramB);
        break;
      }

      case 14:
      {
        canvas.removeUnit(byteA, byteB);
        break;
      }

      case 15:
      {
        Battle.setRoundTask(paramA, byteA);
        break;
      }

      case 16:
      {
        canvas.setArrivalTask(byteA, paramA, paramB, byteB);
        break;
      }

      case 17:
      {
        // Opcode 17 has no action beyond marking itself done, so the runner simply moves on.
        commandDone = true;
        break;
      }

      case 18:
      {
        Battle.setDeathTask(paramA, byteA);
        break;
      }

      case 19:
      {
        canvas.startScriptedAttack(byteA);
        break;
      }

      case 20:
      {
        // The role with id byteA is looked up twice, once for its row and once for its column.
        Battle.scrollMap(Battle.findRoleById(byteA).row, Battle.findRoleById(byteA).col);

        commandDone = true;
        break;
      }

      case 21:
      {
        Battle.setCursor((short)paramA, (short)paramB);

        commandDone = true;
        break;
      }

      case 22:
      {
        // Tile indexes become pixels here: byteB is multiplied by the tile width and byteA by the
        // tile height, so byteB 3 with 16-pixel tiles gives 48.
        Battle.scrollMap(byteB * Game.tileWidth, byteA * Game.tileHeight);

        commandDone = true;
        break;
      }

      case 23:
      {
        canvas.scrollToFocus(byteA);
        break;
      }

      case 24:
      {
        Battle.setVictoryTask(byteA);
        break;
      }

      case 25:
      {
        Battle.startFlash();
        break;
      }

      case 26:
      {
        Battle.setMoveMode(byteA);

        commandDone = true;
        break;
      }

      case 27:
      {
        canvas.startTutorial(byteA, byteB);

        commandDone = true;
        break;
      }

      case 28:
      {
        canvas.addTargetAt(byteA, byteB, paramA, paramB);
        break;
      }

      case 29:
      {
        Battle.addItemToBag(paramA, byteA);

        commandDone = true;
        break;
      }
    }
  }

  /**
   * 读取脚本指令数据
   * @return 用于调度执行的脚本指令
   */
  private byte readByte()
  {
    // Bytes come back signed, so values 0x80 to 0xFF read as -128 to -1.
    return script[position++];
  }

  private int readInt()
  {
    int b[] = {
      script[position++], script[position++], script[position++], script[position++]};

    // Little-endian: bytes 0x01 0x02 0x00 0x00 give 1 + (2 << 8) = 513.
    int result = b[0] & 0xFF;

    for (int i = 1; i < 4; i++)
    {
      result += (b[i] & 0xFF) << (i << 3);
    }

    return result;
  }

  private String readString()
  {
    // The length is a 2-byte big-endian count of encoded bytes, not characters, so charArray is
    // never too short.
    int size = (script[position++] << 8) | (script[position++] & 0xff);

    char[] charArray = new char[size];
    int bytesRead = 0;
    int charCount = 0;

    while (bytesRead < size)
    {
      // Decodes UTF-8 style one-, two- and three-byte sequences; lead bytes are compared as signed
      // values, so (byte)0xc0 is -64.
      byte b = script[position];

      // 0aaa aaaa
      if (b >>> 7 == 0)
      {
        charArray[charCount++] = (char)script[position++];
        bytesRead += 1;
      }
      else
      {
        // 110b bbbb 10bb bbbb
        if (script[position] <= (byte)0xe0 &&
            script[position] > (byte)0xc0)
        {
          // Two-byte example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
          charArray[charCount++] = (char)(((script[position++] & 0x1f) << 6) |
              ((script[position++]) & 0x3f));

          bytesRead += 2;
        }
        else
        {
          // 1110 cccc 10cc cccc 10cc cccc
          if (script[position] <= (byte)0xf0 &&
              script[position] > (byte)0xe0)
          {
            // The three-byte form keeps 4 bits from the lead byte and 6 from each follower, giving
            // a full 16-bit char.
            charArray[charCount++] = (char)(((script[position++] & 0x0f) << 12)
                | (((script[position++]) & 0x3f) << 6)
                | ((script[position++]) & 0x3f));

            bytesRead += 3;
          }
        }
      }
    }

    return new String(charArray, 0, charCount);
  }

  private long readShort()
  {
    int b[] = {
      script[position++], script[position++]};

    // Low byte first: 0x0A 0x00 gives 10.
    int result = b[0] & 0xFF;

    for (int i = 1; i < 2; i++)
    {
      result += (b[1] << 8);
    }

    return result;
  }

  private void skip(int len)
  {
    position += len;
  }
}
