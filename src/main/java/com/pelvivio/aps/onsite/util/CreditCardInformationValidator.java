/*
 * Checks card details typed at checkout: the cardholder name, card number, CVV and expiry
 * month/year, each with its own public boolean method. Number checking has two modes, fixed at
 * construction. The lenient mode requires 12 to 19 digits that pass the Luhn checksum. The strict
 * mode requires the number to match at least one of eight brand rules (a prefix pattern plus a
 * length) held in numberValidators, and then to pass the Luhn checksum. The expiry check compares
 * against the device's current calendar month, so the same input can change from valid to expired
 * as time passes.
 */
package com.pelvivio.aps.onsite.util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CreditCardInformationValidator {

    /**
     * Set once by a constructor; decides which branch isCardNumberValid takes.
     */
    private boolean strictNumberValidate = false;
    /**
     * Maps a brand key to its rule and is read only by validateWithStrictRule; the keys are labels
     * and are never looked up one by one.
     */
    private HashMap<String,CardNumberValidator> numberValidators;

    // if the param is "true", the class will use the strict rule(use regular expression to check whether the card number is correct) to validate the credit card number
    public CreditCardInformationValidator(boolean useStrictRule){
        strictNumberValidate = useStrictRule;
        initCardNumberValidators();
    }

    /**
     * Leaves numberValidators null, which the lenient branch never reads.
     */
    public CreditCardInformationValidator(){
        strictNumberValidate = false;
    }

    /**
     * Pairs an anchored prefix pattern with an optional length rule; a number must satisfy both of
     * them, or only the pattern when no length rule is given.
     */
    class CardNumberValidator{
        RegexValidator regexValidator;
        CardNumberLengthValidator lengthValidator;

        CardNumberValidator(RegexValidator reg,CardNumberLengthValidator length){
            regexValidator = reg;
            lengthValidator = length;
        }
        boolean validate(String input){
            // A null length rule means the pattern alone decides, which the UnionPay entry relies
            // on because its pattern already bounds the length.
            if ( lengthValidator != null) {
                return regexValidator.validate(input) && lengthValidator.validateLength(input);
            }else {
                return regexValidator.validate(input);
            }
        }
    }
    interface CardNumberLengthValidator{
        boolean validateLength(String input);
    }

    private void initCardNumberValidators(){
        // Eight entries are added below; one match is enough in validateWithStrictRule, so brands
        // whose prefixes overlap do not conflict.
        numberValidators = new HashMap<>(8);
        //Visa electron
        CardNumberValidator visaElectronValidator =  new CardNumberValidator(new RegexValidator("^(400115|400837|400838|400839|412921|412922|412923|417935|419740|419741|419773|419774|419775|424519|424962|424963|437860|444000|459472|484406|484407|484408|484409|484410|484411|484413|484414|484418|484419|484420|484421|484422|484423|484424|484425|484426|484428|484429|484430|484431|484432|484433|484434|484435|484436|484437|484438|484439|484440|484441|484442|484443|484444|484445|484446|484447|484448|484449|484450|484451|484452|484453|484454|484455|491730|491731|491732|491733|491734|491735|491736|491737|491738|491739|491740|491741|491742|491743|491744|491745|491746|491747|491748|491749|491750|491751|491752|491753|491754|491755|491756|491757|491758|491759|400121|401773|428384)[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                return (input.length()==16);
            }
        });
        numberValidators.put("visaElectron",visaElectronValidator);
        //masterRo
        CardNumberValidator numberValidatorMasterRo =  new CardNumberValidator(new RegexValidator("^(5018|5020|5038|5893|6304|6759|6761|6762|6763|0604)[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                return (input.length() >= 12 && input.length() <= 19);
            }
        });
        numberValidators.put("masterRo",numberValidatorMasterRo);
        //discover1
        CardNumberValidator numberValidatorDiscover1 =  new CardNumberValidator(new RegexValidator("^(6011|65|64[4-9]|62212[6-9]|6221[3-9]|622[2-8]|6229[0-1]|62292[0-5])[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                return (input.length()==16);
            }
        });
        numberValidators.put("discover1",numberValidatorDiscover1);
        //discover2
        CardNumberValidator numberValidatorDiscover2 =  new CardNumberValidator(new RegexValidator("^3(?:0[0-5]|[68][0-9])[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                return (input.length()==14);
            }
        });
        numberValidators.put("discover2",numberValidatorDiscover2);
        //Amex
        CardNumberValidator numberValidatorAmex =  new CardNumberValidator(new RegexValidator("^(3[4|7])[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                    return (input.length()==15);
            }
        });
        numberValidators.put("amex",numberValidatorAmex);
        //MasterCard
        CardNumberValidator numberValidatorMasterCard =  new CardNumberValidator(new RegexValidator("^(222[1-9]|22[3-9]|2[3-6]|27[0-1]|2720[0-8]|27209[0-9]|5[1-5])[0-9]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                    return (input.length()==16);
            }
        });
        numberValidators.put("masterCard",numberValidatorMasterCard);
        //Visa
        CardNumberValidator numberValidatorVisa =  new CardNumberValidator(new RegexValidator("^4[\\d]+$"), new CardNumberLengthValidator() {
            @Override
            public boolean validateLength(String input) {
                    return (input.length() == 13 || input.length() == 16);
            }
        });
        numberValidators.put("visa",numberValidatorVisa);
        //UnionPay
        CardNumberValidator numberValidatorUnionPay =  new CardNumberValidator(new RegexValidator("^62[\\d]{14,17}$"), null);
        numberValidators.put("unionPay",numberValidatorUnionPay);
    }

    /**
     * Parses both parts with Integer.valueOf, so callers must first make sure they hold only
     * digits.
     */
    private boolean isCardExpired(String month, String year){
        boolean result = false;
        int monthInt = Integer.valueOf(month);
        int yearInt = Integer.valueOf(year);
        Calendar calendarNow = Calendar.getInstance();
        int monthNow = calendarNow.get(Calendar.MONTH);
        int yearNow = calendarNow.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence monthNow + 1, and a card stays valid through its
        // stated month. In April (MONTH 3) of the current year, month 3 gives 3 < 4, so it is
        // expired, while month 4 is still valid.
        if(yearInt < yearNow || yearInt == yearNow && monthInt < monthNow + 1){
            result = true;
        }
        return result;
    }

    /**
     * Luhn checksum: walking from the rightmost digit, every second digit is doubled, 9 is
     * subtracted when the double exceeds 9, and the total must be divisible by 10. For example,
     * 79927398713 reversed is 31789372997, which contributes 3,2,7,7,9,6,7,4,9,9,7, a sum of 70,
     * so it passes. A non-digit would give Character.digit -1, so callers check for digits first.
     */
    private boolean isNumberLuhnTestValid(String cardNumber){
        //reverse the card number string
        String reverse = new StringBuffer( cardNumber ).reverse().toString();

        int cardNumberSum = 0;
        for(int i = 0; i < reverse.length(); i++) {
            int digit = Character.digit(reverse.charAt(i), 10);
            if(i % 2 == 0) {//this is for odd digits, they are 1-indexed in the algorithm
                cardNumberSum += digit;
            } else {//add 2 * digit for 0-4, add 2 * digit - 9 for 5-9
                cardNumberSum += digit * 2;
                if(digit >= 5) {
                    cardNumberSum -= 9;
                }
            }
        }

        return cardNumberSum % 10 == 0;
    }

    private boolean isNumeric(String input){
        // Matches zero or more ASCII digits, so an empty string counts as numeric; callers enforce
        // length separately.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(input).matches();
    }

    public boolean isCardNameValid(String name){
         // The trimmed name must have 1 to 99 characters; its content is not checked in any other
         // way.
         return name != null && name.trim().length() > 0 && name.trim().length() < 100;
    }

    /**
     * Returns at the first brand rule that matches. HashMap iteration order is unspecified, but
     * that does not matter because any match is enough.
     */
    private boolean validateWithStrictRule(String cardNumber){
        for(CardNumberValidator validator : numberValidators.values()){
            boolean validateResult = validator.validate(cardNumber);
            if(validateResult){
                return true;
            }
        }
        return false;
    }

    public boolean isCardNumberValid(String cardNumber){
        if(!strictNumberValidate){
           // Lenient branch: every check runs on the trimmed number. The && order puts the null
           // test first, so later calls never see null, and puts the digit test before the Luhn
           // test.
           return cardNumber != null && cardNumber.trim().length() >= 12 && cardNumber.trim().length() <= 19 && isNumeric(cardNumber.trim()) && isNumberLuhnTestValid(cardNumber.trim());
        }else{
           // Strict branch: the brand patterns are anchored and accept only digits, so a match
           // also means the raw input has no surrounding spaces before it reaches the Luhn test.
           return cardNumber != null && cardNumber.trim().length() >= 12 && cardNumber.trim().length() <= 19 && validateWithStrictRule(cardNumber)  && isNumberLuhnTestValid(cardNumber);
        }
    }

    public boolean isCvvValid(String cvv){
        // Accepts 3 or 4 characters after trimming, and the digit test runs on the raw string.
        return cvv != null && cvv.trim().length() >= 3 && cvv.trim().length() <= 4 && isNumeric(cvv);
    }

    public boolean isExpirationInfoValid(String month, String year){
       // Order matters: the null, empty and digit checks run before isCardExpired, so its
       // Integer.valueOf calls only see digit strings. A month or year with spaces fails isNumeric
       // instead of being trimmed.
       return (month != null && month.trim().length() != 0) && (year != null && year.trim().length() != 0) && isNumeric(year) && isNumeric(month) && !isCardExpired(month,year);
    }

}
