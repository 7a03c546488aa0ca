package com.dc.messageserver.persistent.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;

import java.io.IOException;

/**
 * 持久化消息
 */
public interface PersistentMessage {

  /**
   * 报头长度
   */
  int LENGTH_BYTES = 4;

  /**
   * 消息ID长度
   */
  int ID_BYTES = 12;

  /**
   * 获取消息及其发送方
   * @return 消息及其发送方
   * @throws IOException 异常抛出
   */
  MessageWithSenderInfo getMessageWithSenderInfo() throws IOException;

  /**
   * 获取消息ID
   * @return 消息ID
   */
  byte[] getMessageID();

  /**
   * 获取消息自身字节数据
   * @return 消息字节数组
   */
  byte[] getBytes();
}
