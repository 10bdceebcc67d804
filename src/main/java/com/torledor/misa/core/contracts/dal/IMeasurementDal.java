/*
 * Declares accessor pairs for a measurement record: an int type, FFT id bounds, a count of valid
 * FFTs, maximum and local speeds each with its own FFT id, and an int end-of-event value.
 */
package com.torledor.misa.core.contracts.dal;

public interface IMeasurementDal {
  int getType();

  void setType(int type);

  double getFirst_fft_id();

  void setFirst_fft_id(double first_fft_id);

  double getLast_fft_id();

  void setLast_fft_id(double last_fft_id);

  double getNumber_of_valid_ffts();

  void setNumber_of_valid_ffts(double number_of_valid_ffts);

  double getMax_speed();

  void setMax_speed(double max_speed);

  double getMax_speed_fft_id();

  void setMax_speed_fft_id(double max_speed_fft_id);

  double getLocal_speed();

  void setLocal_speed(double local_speed);

  double getLocal_speed_fft_id();

  void setLocal_speed_fft_id(double local_speed_fft_id);

  int getEnd_of_event();

  void setEnd_of_event(int end_of_event);
}
