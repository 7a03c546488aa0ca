package com.dc.messageserver.persistent.interfaces;

import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;
import java.util.List;

/**
 * 对故障的处理
 */
public interface Recovery extends Runnable {
  /**
   * 重启之后的集合状态恢复
   * @throws IOException 文件访问时的异常
   * @throws ConfigurationException 未知异常
   */
  void recoveryStates() throws IOException, ConfigurationException;

  /**
   * 为消息根据日志文件获取索引
   */
  void recoveryOffsets() throws IOException;
  /**
   * 获取日志列表
   * @return 日志文件列表
   * @throws IOException 文件读取异常
   * @throws ConfigurationException 访问文件时的异常
   */
  List getJournals() throws IOException, ConfigurationException;
}
