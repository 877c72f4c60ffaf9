package org.valrilor.ui.util;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Useful listeners that can be used for objects
 * of type Controls.
 * 
 */

public interface Listeners {

	/**
	 * VerifiesListener that VERIFYs a number is being typed in the
	 * text element.
	 */
	public static final VerifyListener VERIFY_NUMBER = new NumberVerifier();
	
	/**
	 * Verify an ACMEID: the first character must be a letter;
	 * subsequent characters that are not letters, digits, '_' or '-' are replaced by '_'
	 */
	public static final VerifyListener VERIFY_ACMEID = new VerifyListener() 
		{
	        // Checks every character of the inserted text.
	        private String replaceInvalid(String text, int from)
	        {
	            StringBuilder sb = new StringBuilder(text);
	            for (int i = from; i < sb.length(); i++)
	            {
	                char candidate = sb.charAt(i);
	                if (!Character.isDigit(candidate) &&
	                    !Character.isLetter(candidate) &&
	                    (candidate != '_') && (candidate != '-'))
	                {
	                    sb.setCharAt(i, '_');
	                }
	            }
	            return sb.toString();
	        }

	        public void verifyText(VerifyEvent evt) 
	        {
	            // if we are not passed a replacement text, there is nothing to check
	            if (!evt.text.equals(""))
	            {
	                // Start 0 means insertion at the beginning, where the first character must be
	                // a letter.
	                if (evt.start == 0)
	                {
	                    char startChar = evt.text.charAt(0);
	                    
	                    // if the start letter is not a letter, reject it
	                    if (!Character.isLetter(startChar))
	                    {
	                        evt.doit = false;
	                    }
	                    else
	                    {
	                        evt.text = replaceInvalid(evt.text, 1);
	                    }
	                }
	                else
	                {
	                    // Replaces each invalid character of the inserted text with an underscore.
	                    evt.text = replaceInvalid(evt.text, 0);
	                }
	            }
	        }
		};
	

			
	
	
    /******************************************************************************
	 * INNER CLASSES
	 * 
	 * NumberVerifier
	 *   IntValidator
	 *   DoubleValidator
	 *   StringValidator
	 *   Validator
	 */
	
	
	/**
	 * VerifyListener that ensures that only numbers are being typed
	 * into a given text widget.
	 */
	class NumberVerifier implements VerifyListener {
		
		
		/**
		 * By default accepts 1 to 500 inclusive.
		 */
		protected int _lb = 1;
		protected int _ub = 500;
		
		public NumberVerifier(int lowerBound, int upperBound) {
			super();
			_lb = lowerBound;
			_ub = upperBound;
		}
		
		public NumberVerifier() {
			super();
		}

		protected boolean isANumber(String text) {
			boolean doit = true;
			for(int i = 0; i < text.length(); i++) {
				// Accepts digits only, so minus signs and decimal points are rejected.
				if(!Character.isDigit(text.charAt(i)))
						doit = false;
			}
			return doit;
		}
		
		protected boolean liesInBounds(String text) {
			// A very long string of digits overflows int and lies outside the bounds.
			int number;
			try {
				number = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				return false;
			}
			if(number<=_ub && number>=_lb)
				return true;
			return false;
		}

		public void verifyText(VerifyEvent evt) {
			if (!evt.text.equals("")) {
				//First, check if all digits
				evt.doit = isANumber(evt.text);
				
				//If okay, check if it lies between the bounds
				if(evt.doit && evt.widget instanceof Text) {
					Text t = (Text) evt.widget;
					String num = t.getText();
					if(num.length() >= 1) {
						// Places the inserted text at the caret, replacing any selection.
						evt.doit = liesInBounds(num.substring(0, evt.start) + evt.text + num.substring(evt.end));
					}
					else {
						evt.doit = liesInBounds(evt.text);
					}
					
				}
				
			}
		}
	}
	
	class IntValidator implements Validator
    {
        Text _txt;
        
        public VerifyListener getValidator()
        {
            return new VerifyListener()
            {

                public void verifyText(VerifyEvent evt)
                {
                    try
                    {
                        //get the newText by removing the existing text
                        String newText = _txt.getText();
                        //and replacing the existing text with the new text
                        newText = newText.substring(0,evt.start)+evt.text+newText.substring(evt.end);
                        //special cases
                        if (newText.equals("") || newText.equals("-") || newText.equals("+"))
                        {
                            evt.doit = true;
                            return;
                        }
                        
                        //now try to parse the text
                        Integer.parseInt(newText);
                        evt.doit = true;
                        
                        return;
                    }
                    catch (NumberFormatException e)
                    {
                        //if we get an exception, its because we were unable to parse the thing
                        evt.doit = false;
                    }
                    
                }
                
            };
        }

        public void setTarget(Text text)
        {
            _txt = text;            
        }
    }
    
    class DoubleValidator implements Validator
    {
        Text _txt;
        
        public VerifyListener getValidator()
        {
            return new VerifyListener()
            {

                public void verifyText(VerifyEvent evt)
                {
                    try
                    {
                        //get the newText by removing the existing text
                        String newText = _txt.getText();
                        //and replacing the existing text with the new text
                        newText = newText.substring(0,evt.start)+evt.text+newText.substring(evt.end);
                        //special cases
                        if (newText.equals("") || newText.equals("-") || newText.equals("+") || newText.equals("."))
                        {
                            evt.doit = true;
                            return;
                        }
                        
                        //now try to parse the text
                        Double.parseDouble(newText);
                        evt.doit = true;
                        
                        return;
                    }
                    catch (NumberFormatException e)
                    {
                        //if we get an exception, its because we were unable to parse the thing
                        evt.doit = false;
                    }
                    
                }
                
            };
        }

        public void setTarget(Text text)
        {
            _txt = text;            
        }
    }
    
    class StringValidator implements Validator
    {
        Text _txt;
        
        public VerifyListener getValidator()
        {
            return new VerifyListener()
            {

                public void verifyText(VerifyEvent evt)
                {
                    //get the newText by removing the existing text
                    String newText = _txt.getText();
                    //and replacing the existing text with the new text
                    newText = newText.substring(0,evt.start)+evt.text+newText.substring(evt.end);
                    // Never sets doit, so every edit is accepted.
                    newText = "\""+newText+"\"";
                }
                
            };
        }

        public void setTarget(Text text)
        {
            _txt = text;            
        }
    }
    
    interface Validator
    {
        /**
         * setTarget must be called before the listener fires; the listeners read the text from
         * _txt.
         */
        public void setTarget(Text text);
        public VerifyListener getValidator();
    }
    
    
	
}
