package com.dc.messageserver.persistent.interfaces;

import java.io.IOException;
import java.util.List;

/**
 * File NIO的读
 */
public interface NIOReader extends Destroyable {
  /**
   * 读取指定位置的消息
   * @param index 读取的位置
   * @return 消息
   * @throws IOException 异常抛出
   */
  byte[] read(int index) throws IOException;

  /**
   * 读取所有的消息
   * @return 消息集合
   * @throws IOException
   */
  List<byte[]> read() throws IOException;
  /**
   * 获取文件名
   * @return 文件名
   */
  String getFileName();

  /**
   * 获取中介名
   * @return 中介名
   */
  String getBrokerName();

  /**
   * 获取队列名
   * @return 队列名
   */
  String getQueueName();
}
