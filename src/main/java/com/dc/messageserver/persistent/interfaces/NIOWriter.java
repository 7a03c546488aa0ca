package com.dc.messageserver.persistent.interfaces;

import java.io.IOException;

/**
 * File NIO的写
 */
public interface NIOWriter extends Destroyable {
  /**
   * 写入一段消息
   * @param message 消息
   * @return 返回写入消息开始位置
   * @throws IOException 异常抛出
   */
  int write(byte[] message) throws IOException ;

  /**
   * 绑定监听
   * @param listener 监听
   */
  void setListener(FileFullListener listener);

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
