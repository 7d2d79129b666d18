/*
 * Estimates a voice file's duration by walking its frames from byte 6, reading each header byte,
 * skipping ahead by the packedSize entry it selects plus one, and adding 20 per counted frame.
 * Errors are printed, and the running value is returned.
 */
package com.lanveria.customer.service.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IMVoiceHelper {

  public static long getAmrDuration(File file) {
    long duration = -1;
    int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
    RandomAccessFile randomAccessFile = null;
    try {
      randomAccessFile = new RandomAccessFile(file, "rw");
      long length = file.length();// 文件的长度
      int pos = 6;// 设置初始位置
      int frameCount = 0;// 初始帧数
      int packedPos = -1;
      byte[] datas = new byte[1];// 初始数据值
      while (pos <= length) {
        randomAccessFile.seek(pos);
        if (randomAccessFile.read(datas, 0, 1) != 1) {
          // Reached when a read fails, including when pos equals length; for example, a 6-byte
          // file gives (6-6)/650 = 0, and zero frames add nothing.
          duration = length > 0 ? ((length - 6) / 650) : 0;
          break;
        }
        packedPos = (datas[0] >> 3) & 0x0F;
        pos += packedSize[packedPos] + 1;
        frameCount++;
      }
      duration += frameCount * 20;// 帧数*20
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (randomAccessFile != null) {
        try {
          randomAccessFile.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return duration;
  }
}
