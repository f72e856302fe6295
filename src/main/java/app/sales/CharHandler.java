package app.sales;

interface CharHandler {
  CharHandler run(char ch);
} // interface CharHandler
