package com.dc.messageserver.persistent.interfaces;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;

/**
 * 持久化存储
 */
public interface PersistentStore {
  /**
   * 存储一条消息
   * @param message 消息及其发送方
   * @throws IOException 异常抛出
   * @return 消息ID
   */
  byte[] store(MessageWithSenderInfo message) throws IOException;

  /**
   * 从存储中获取消息
   * @param messageID 消息ID
   * @return 消息
   */
  MessageWithSenderInfo getMessage(byte[] messageID);

  /**
   * 写入日志
   * @param message 数据信息
   * @throws IOException 异常抛出
   */
  void journal(byte[] message) throws IOException;

  /**
   * 改变消息的状态
   * @param messageID 需要改变的消息ID
   */
  void updateState(byte[] messageID);

  /**
   * 检验消息的处理情况
   * @param messageID 需要查询的消息ID
   * @return 状态，或者其他错误信息
   */
  byte queryMessageState(byte[] messageID);

  /**
   * 保存状态
   * @throws IOException 异常抛出
   */
  void saveStates() throws IOException;

  /**
   * 开启消息状态扫描进程
   * @throws ConfigurationException 异常
   */
  void startScanner() throws ConfigurationException;

  /**
   * 结束消息状态扫描进程
   */
  void stopScanner();

 }
