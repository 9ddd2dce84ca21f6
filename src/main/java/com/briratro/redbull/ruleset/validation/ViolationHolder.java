/*
 * Carries an immutable snapshot of ten violation flags and reduces them to a four-bit code. A
 * caller sets any flags on a Builder, where all start false, and build copies them into final
 * fields. The getters return the flags one by one, while getBitmask groups them into the values 1,
 * 2, 4 and 8, with several flags sharing a bit.
 */
package com.briratro.redbull.ruleset.validation;

public class ViolationHolder {

	private final boolean drivingViolation;
	private final boolean workshiftWindowViolation;
	private final boolean dayDutyViolation;
	private final boolean dailyOffDutyViolation;
	private final boolean workshiftDutyViolation;
	private final boolean mandatoryBreakViolation;
	private final boolean cycleDutyViolation;
	private final boolean canadaDutySinceBreakViolation;
	private final boolean canada14DayViolation;
	private final boolean canadaOilwellCycleOffDutyViolation;
	
	/**
	 * Private, so instances come only from Builder.build. The flags are copied as primitives, so
	 * later Builder calls do not change a holder already built.
	 */
	private ViolationHolder(Builder vh){
		this.drivingViolation = vh.drivingViolation;
		this.workshiftWindowViolation = vh.workshiftWindowViolation;
		this.dayDutyViolation = vh.dayDutyViolation;
		this.dailyOffDutyViolation = vh.dailyOffDutyViolation;
		this.workshiftDutyViolation = vh.workshiftDutyViolation;
		this.mandatoryBreakViolation = vh.mandatoryBreakViolation;
		this.cycleDutyViolation = vh.cycleDutyViolation;
		this.canadaDutySinceBreakViolation = vh.canadaDutySinceBreakViolation;
		this.canada14DayViolation = vh.canada14DayViolation;
		this.canadaOilwellCycleOffDutyViolation = vh.canadaOilwellCycleOffDutyViolation; 
	}

	public boolean isDrivingViolation() {
		return drivingViolation;
	}

	public boolean isWorkshiftWindowViolation() {
		return workshiftWindowViolation;
	}

	public boolean isCycleDutyViolation() {
		return cycleDutyViolation;
	}

	public boolean isMandatoryBreakViolation() {
		return mandatoryBreakViolation;
	}

	public boolean isCanadaDutySinceBreakViolation() {
		return canadaDutySinceBreakViolation;
	}


	public boolean isCanada14DayViolation() {
		return canada14DayViolation;
	}

	/**
	 * Recomputed on every call rather than stored. Since every flag is final, repeated calls on
	 * one holder return the same value.
	 */
	public int getBitmask() {
		return calculateBitmask();
	}

	public boolean isDayDutyViolation(){
		return this.dayDutyViolation;
	}

	public boolean isWorkshiftDutyViolation(){
		return this.workshiftDutyViolation;
	}

	public boolean isDailyOffDutyViolation() {
		return dailyOffDutyViolation;
	}
	
	public boolean isCanadaOilwellCycleOffDutyViolation() {
		return this.canadaOilwellCycleOffDutyViolation;
	}
	
	/**
	 * Adds one power of two per group, so the result lies between 0 and 15, and a bit is added at
	 * most once even when several flags of its group are set. Example: driving, day duty and cycle
	 * duty set gives 1 + 2 + 4 = 7; adding a mandatory break gives 15.
	 */
	private int calculateBitmask(){
		int result = 0;
		
		// Value 1 comes from the driving flag alone.
		if (this.drivingViolation) {
			result++;
		}
		// 0000 0010 = 2
		if ((this.workshiftDutyViolation || this.workshiftWindowViolation
				|| this.dayDutyViolation || this.dailyOffDutyViolation)) {
			result += 2;
		}

		// Value 4 covers the cycle duty flag and all three Canada flags. A 14-day and an oilwell
		// violation together still add only 4.
		if (this.cycleDutyViolation
				|| this.canadaDutySinceBreakViolation
				|| this.canada14DayViolation
				|| this.canadaOilwellCycleOffDutyViolation) {
			result += 4;
		}

		// The highest value, 8, comes from the mandatory break flag alone.
		if (this.mandatoryBreakViolation)
			result += 8;
		return result;
	}
	
	
	/**
	 * Mutable staging for the flags; any flag left unset stays false in the built holder. Each
	 * setter returns this so calls chain, and passing false clears a flag set earlier.
	 */
	public static class Builder{
		private boolean drivingViolation = false;
		private boolean workshiftWindowViolation = false;
		private boolean dayDutyViolation = false;
		private boolean dailyOffDutyViolation = false;
		private boolean workshiftDutyViolation = false;
		private boolean mandatoryBreakViolation = false;
		private boolean cycleDutyViolation = false;
		private boolean canadaDutySinceBreakViolation = false;
		private boolean canada14DayViolation = false;
		private boolean canadaOilwellCycleOffDutyViolation = false;
		
		public Builder(){
			
		}
		
		public Builder drivingViolation(boolean drivingViolation){
			this.drivingViolation = drivingViolation;
			return this;
		}
		public Builder workshiftWindowViolation(boolean workshiftWindowViolation){
			this.workshiftWindowViolation = workshiftWindowViolation;
			return this;
		}
		public Builder dayDutyViolation(boolean dayDutyViolation) {
			this.dayDutyViolation = dayDutyViolation;
			return this;
		}
		/**
		 * Writes dailyOffDutyViolation, one of the four flags that feed value 2 of the bitmask.
		 */
		public Builder dailyOffDutyViolation(boolean dailyOfDutyViolation){
			this.dailyOffDutyViolation = dailyOfDutyViolation;
			return this;
		}
		public Builder workshiftDutyViolation(boolean workshiftDutyViolation){
			this.workshiftDutyViolation = workshiftDutyViolation;
			return this;
		}
		public Builder mandatoryBreakViolation(boolean mandatoryBreakViolation){
			this.mandatoryBreakViolation = mandatoryBreakViolation;
			return this;
		}
		public Builder cycleDutyViolation(boolean cycleDutyViolation){
			this.cycleDutyViolation = cycleDutyViolation;
			return this;
		}
		public Builder canadaDutySinceBreakViolation(boolean canadaDutySinceBreakViolation){
			this.canadaDutySinceBreakViolation = canadaDutySinceBreakViolation;
			return this;
		}
		public Builder canada14DayViolation(boolean canada14DayViolation){
			this.canada14DayViolation = canada14DayViolation;
			return this;
		}
		public Builder canadaOilwellCycleOffDutyViolation(boolean canadaOilwellCycleOffDutyViolation){
			this.canadaOilwellCycleOffDutyViolation = canadaOilwellCycleOffDutyViolation;
			return this;
		}
		/**
		 * Returns a new holder on every call, taking the flags as they stand at that moment, so
		 * one Builder can produce several holders.
		 */
		public ViolationHolder build(){
			return new ViolationHolder(this);
		}

	}

}
